package com.evriza.capptain;

public interface ConnectionListener {

	public void onPersistenceChanged();

	public void onBinderReopened(AppBinder appBinder);

	public void onBinderClosed(AppBinder appBinder);

}

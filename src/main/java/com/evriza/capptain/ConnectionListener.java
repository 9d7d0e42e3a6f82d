package com.evriza.capptain;

public interface ConnectionListener {

	public void onComplete();

	public void onFailure(AppBinder appBinder);

	public void onBinderClosed(AppBinder appBinder);

}

package com.lanbelor.security.soap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

/**
 * A callback handler that supplies nothing: the keys come from a FakeCrypto, which holds them
 * itself. WS-Security processing only needs a handler to be present. Password callbacks are left
 * unanswered; set a real handler with SoapSecurity.setCallback to verify username tokens.
 */
public class FakeCallback implements CallbackHandler {

	public FakeCallback() {
	}

	@Override
	public void handle(Callback[] callbacks) {
	}
}

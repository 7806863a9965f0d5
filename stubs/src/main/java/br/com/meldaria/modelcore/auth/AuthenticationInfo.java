// Stand-in for the platform class br.com.meldaria.modelcore.auth.AuthenticationInfo: who is calling.
package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;

public class AuthenticationInfo {
	private final BigDecimal userID;
	private final String authenticationID;

	public AuthenticationInfo(BigDecimal userID, String authenticationID) {
		this.userID = userID;
		this.authenticationID = authenticationID;
	}

	public BigDecimal getUserID() {
		return userID;
	}

	public String getAuthenticationID() {
		return authenticationID;
	}
}

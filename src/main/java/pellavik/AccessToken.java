/*
 * Immutable holder for one access token string, fixed at construction and only read afterwards.
 */
package pellavik;

/**
 * メインサーバーのアクセストークン(取得できない場合はnull)
 */
public class AccessToken {
	private final String accessToken;

	public AccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}

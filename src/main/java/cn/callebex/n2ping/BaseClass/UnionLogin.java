/*
 * Constant login settings kept as static strings: an app key, a redirect URL, and a scope list
 * built by concatenating comma-separated names.
 */
package cn.callebex.n2ping.BaseClass;

public class UnionLogin {
	public static final String WB_APP_KEY = "YOUR_WB_APP_KEY";
    public static final String WB_REDIRECT_URL = "http://www.app.example";
    public static final String WB_SCOPE = "email,direct_messages_read,direct_messages_write," +
    		"friendships_groups_read,friendships_groups_write,statuses_to_me_read," +
    		"follow_app_official_microblog," + "invitation_write";
}

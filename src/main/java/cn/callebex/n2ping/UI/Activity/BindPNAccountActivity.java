/*
 * Links a phone account, made up of a country code, phone number and password, to the social-login
 * details held in BaseInfo, and then signs the user in. Tapping the country code opens
 * CountryCodeActivity. A local broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, writes the chosen code back into TV_country_code, which both the number check and
 * requestLink read. On success requestLink fills BaseInfo and saved preferences with the account,
 * records login events, opens SpeedActivity and closes this screen; other links lead to email
 * binding and password reset.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.Tools.StringTool;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.N2pingApplication;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindPNAccountActivity extends BaseActivity implements  View.OnClickListener {
	EditText ET_number_phone,ET_password_phone;
	TextView TV_number_phone_judge,TV_password_phone_display,TV_display_help,TV_PNbind_forgetPassword,TV_PNbind_useemail,TV_country_code;
	Button BT_confirm;

	/**
	 * Set only by the area broadcast; mAreaCode carries a leading plus sign, as in "+86".
	 */
	String mAreaCode;
	String mContryName;
	/**
	 * Kept so onDestroy can unregister the same instance from the LocalBroadcastManager it was
	 * registered with.
	 */
	BroadcastReceiver mReceiver;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pn_account_bind);
		initView();
		TV_password_phone_display.setOnClickListener(this);
		TV_display_help.setOnClickListener(this);
		BT_confirm.setOnClickListener(this);
		TV_country_code.setOnClickListener(this);
		TV_PNbind_useemail.setOnClickListener(this);
		TV_PNbind_forgetPassword.setOnClickListener(this);
		// Registration comes after initView because the receiver writes to TV_country_code.
		registerDistrictReceiver();
	}

	@Override
	protected void onDestroy() {
		// Unregisters through the same application-context manager used for registration, so the
		// receiver does not outlive this screen.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void initView() {
		ET_number_phone= (EditText) findViewById(R.id.ed_PNbind_ph);
		ET_password_phone = (EditText) findViewById(R.id.ed_PNbind_password);
		ET_number_phone.addTextChangedListener(textWatcher);

		TV_number_phone_judge = (TextView) findViewById(R.id.tv_PNbindph_judge);
		TV_password_phone_display = (TextView) findViewById(R.id.tv_PNbind_password_display);
		TV_password_phone_display.setBackground(getResources().getDrawable(R.mipmap.open));

		TV_display_help = (TextView) findViewById(R.id.tv_PNbind_password_display_help);
		BT_confirm = (Button) findViewById(R.id.bt_PNbind_confirm);


		TV_country_code = (TextView) findViewById(R.id.tv_country_code);
		TV_PNbind_useemail = (TextView) findViewById(R.id.tv_PNbind_useemail);
		TV_PNbind_forgetPassword = (TextView) findViewById(R.id.tv_PNbind_forgetPassword);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.tv_country_code:
				Intent intent0 = new Intent(this,CountryCodeActivity.class);
				startActivity(intent0);
				break;
			case R.id.bt_PNbind_confirm:
				// No client-side check is made here: the format icon is only a hint, and
				// requestLink sends whatever the fields hold.
				requestLink();
				break;
			case R.id.tv_PNbind_password_display:
			case R.id.tv_PNbind_password_display_help:
				Drawable drawableclose = getResources().getDrawable(R.mipmap.close);
				Drawable drawableopen = getResources().getDrawable(R.mipmap.open);
				Drawable drawable = TV_password_phone_display.getBackground();
				// An open background means the password is masked: switch to close and show plain
				// text; otherwise restore open and mask it.
				if(drawable.getConstantState().equals(getResources().getDrawable(R.mipmap.open).getConstantState())){

					TV_password_phone_display.setBackground(drawableclose);
					ET_password_phone.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else{
					TV_password_phone_display.setBackground(drawableopen);
					ET_password_phone.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				break;

			case R.id.tv_PNbind_useemail:
				Intent intent = new Intent(this,BindEAAccountActivity.class);
				startActivity(intent);
				break;
			case R.id.tv_PNbind_forgetPassword:
				Intent fintent = new Intent(this,ResetPasswordActivity.class);
				startActivity(fintent);
				break;
			default:
				break;
		}
	}

	/**
	 * 根据手机号格式显示或隐藏校验图标
	 */
	TextWatcher textWatcher=new TextWatcher() {
		// Holds the text from the latest onTextChanged so afterTextChanged can validate it.
		private CharSequence temp;
		private int editStart ;
		private int editEnd ;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = ET_number_phone.getSelectionStart();
			editEnd = ET_number_phone.getSelectionEnd();
			Drawable drawable = getResources().getDrawable(	R.mipmap.judge);
			TV_number_phone_judge.setBackground(drawable);
			// The check uses the country code shown at the moment of the edit, so choosing another
			// country does not refresh the icon until the number changes.
			if (judge_format(temp.toString())) {
				TV_number_phone_judge.getBackground().setAlpha(255);
			} else {
				TV_number_phone_judge.getBackground().setAlpha(0);
			}
		}

		private boolean judge_format(String mobiles){
			boolean flag = false;
			// For +86 the number must be exactly 11 digits, starting with 1 and then 3, 4, 5, 7 or
			// 8: "13812345678" passes and "16812345678" fails. Any other country accepts more than
			// five characters, so "123456" passes and "12345" fails.
			if(TV_country_code.getText().toString().equals("+86")){
				String telRegex = "[1][34578]\\d{9}";
				if (TextUtils.isEmpty(mobiles)) return false;
				else flag = mobiles.matches(telRegex);
			} else{
				if (mobiles.length()>5){
					flag = true;
				}
			}
			return flag;
		}

	};

	private void registerDistrictReceiver() {
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("cn.callebex.n2ping.select.area".equals(intent.getAction())){
					// The extra is prefixed with a plus, so code "86" becomes "+86", matching the
					// special case in judge_format and the character requestLink strips.
					mAreaCode = "+" + intent.getStringExtra("code");
					mContryName = intent.getStringExtra("name");
					TV_country_code.setText(mAreaCode);
				}
			}
		};
		IntentFilter filter = new IntentFilter("cn.callebex.n2ping.select.area");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
	}


	public void requestLink() {
		// substring(1) drops the leading plus, so "+86" becomes 86; parseInt throws
		// NumberFormatException if the rest is not an integer.
		String c_code = TV_country_code.getText().toString().substring(1);
		int c_code_int = Integer.parseInt(c_code);
		String number_phone = ET_number_phone.getText().toString();
		String password_phone = ET_password_phone.getText().toString();

		// The payload combines the phone credentials with the social-login fields and auth code
		// cached in BaseInfo, plus the fixed arguments "phone", "ANDROID" and "0".
		String str = WebAPI.linkAccountPrepare("phone",c_code_int, number_phone, password_phone, BaseInfo.access_token,
				BaseInfo.headimgurl, BaseInfo.identity, BaseInfo.provider, BaseInfo.nickname, "ANDROID","0",BaseInfo.authcode);
		WebAPI.requestLinkAccount(str, new CallebexWebAPI.CallebexCallback() {
			@Override
			public void onSuccess(String result) {
				if (BaseInfo.app_loading_Dialog != null) {
					BaseInfo.app_loading_Dialog.dismiss();
					BaseInfo.app_loading_Dialog = null;
				}
				JSONObject obj = ResponseTool.responseToJson(result);
				LogTool.logerror("login response", obj.toString());
				try {
					if (obj.getInt("code") == 0) {

						JSONObject data = obj.getJSONObject("data");
						int pop = data.getInt("pop");
						// pop 1 stores the whole data object in BaseInfo.pop_text; other values
						// leave BaseInfo.pop_open as it was.
						if (pop == 1) {
							BaseInfo.pop_open = true;
							BaseInfo.pop_text = data;
						}

						BaseInfo.uid = data.getString("uid");
						// Persists uid through N2pingApplication.editor so it is kept beyond the
						// in-memory BaseInfo.
						N2pingApplication.editor.putString("uid", BaseInfo.uid);
						N2pingApplication.editor.apply();
						BaseInfo.user_id = data.getString("username");
						BaseInfo.user_date = data.getString("expire_date");
						BaseInfo.user_type = data.getString("package_name");

						StringTool.initShareMsg(data);

						// expired 1 sets the flag; any other value leaves BaseInfo.expired
						// unchanged.
						if (data.getInt("expired") == 1) {
							BaseInfo.expired = true;
						}

						Intent intent = new Intent(BindPNAccountActivity.this, SpeedActivity.class);
						intent.putExtra("USER_NAME", BaseInfo.user_id);
						//FB及AF登陆事件统计
						AppEventsLogger logger = AppEventsLogger.newLogger(BindPNAccountActivity.this);
						// Records a Facebook Login event and an AppsFlyer af_login event keyed by
						// the uid before navigating.
						logger.logEvent("Login");
						Map<String, Object> eventValue = new HashMap<String, Object>();
						eventValue.put("af_content_id", BaseInfo.uid);
						AppsFlyerLib.getInstance().trackEvent(BaseInfo.app_ctx, "af_login", eventValue);
						BindPNAccountActivity.this.startActivity(intent);
						if (data.has("feedback"))
						{
							// The feedback page starts after SpeedActivity, so it shows on top of it.
							Intent browser_intent = new Intent(BindPNAccountActivity.this, BrowserActivity.class);
							browser_intent.putExtra("url", data.getString("feedback"));
							BindPNAccountActivity.this.startActivity(browser_intent);
						}
						// finish runs after both activities are started, so this screen leaves the
						// back stack once login completes.
						BindPNAccountActivity.this.finish();
					} else {
						String info = obj.getString("info");
						Toast.makeText(BindPNAccountActivity.this, info, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					// Catches any exception, including missing JSON keys such as uid or
					// expire_date, and shows a generic login failure; fields assigned before the
					// failure stay in BaseInfo.
					LogTool.logException("login error", e);
					Toast.makeText(BindPNAccountActivity.this, "登陆失败", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Toast.makeText(BindPNAccountActivity.this, getString(R.string.network_anomaly), Toast.LENGTH_LONG).show();
				if (BaseInfo.app_loading_Dialog != null) {
					BaseInfo.app_loading_Dialog.dismiss();
					BaseInfo.app_loading_Dialog = null;
				}
			}

		});
		// The dialog is created after the request is issued; both callbacks dismiss and clear
		// whichever dialog BaseInfo.app_loading_Dialog then holds.
		BaseInfo.app_loading_Dialog = new LoadingDialogActivity(this);
		BaseInfo.app_loading_Dialog.show();
	}
}

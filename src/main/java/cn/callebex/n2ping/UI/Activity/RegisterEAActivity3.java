/*
 * Third email-registration screen: it reads the "EA" and "PASSWORD" extras, builds a new Volley
 * queue and wires up a confirm button. Its Volley listener handles a login reply. On code 0 it
 * fills BaseInfo with the account fields and saves the uid to preferences. It also stores a User
 * row in the database, records an AppsFlyer login event and opens SpeedActivity, then finishes the
 * earlier registration and start screens through their static instances. Any other code shows the
 * reply's "info" text in a toast, and network errors show a generic toast.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.Database.DatabaseHelper;
import cn.callebex.n2ping.Database.User;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.LogTool;
import cn.callebex.n2ping.Tools.ResponseTool;
import cn.callebex.n2ping.Tools.StringTool;
import cn.callebex.n2ping.util.N2pingApplication;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.appsflyer.AppsFlyerLib;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterEAActivity3 extends BaseActivity implements View.OnClickListener{
    Button BT_confirm;
    String EA;
    String password;
    LoadingDialogActivity loading_Dialog;
    Intent pre_intent;
    Context context;

    //Instance
    RegisterEAActivity3 RegisterEAActivity3_instance;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ea_register3);
        RegisterEAActivity3_instance = this;
        initView();
        initData();
        BT_confirm.setOnClickListener(this);
    }

    private void initData() {
        context = getApplicationContext();

        // Unlike step 2, this always replaces the shared queue in BaseInfo with a new one.
        BaseInfo.app_requestQueue = Volley.newRequestQueue(getApplicationContext());

        pre_intent = getIntent();
        EA = pre_intent.getStringExtra("EA");
        password = pre_intent.getStringExtra("PASSWORD");
        loading_Dialog = new LoadingDialogActivity(this);
    }

    private void initView() {
        BT_confirm = (Button) findViewById(R.id.BT_EAregister_confirm3);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            default:
                break;
        }
    }

    Response.Listener<String> listener = new Response.Listener<String>(){
        @Override
        public void onResponse(String response) {
            loading_Dialog.dismiss();
            JSONObject json = ResponseTool.responseToJson(response);
            try {
                // Clickability is restored before any field is read, so a later exception still
                // leaves the button usable.
                BT_confirm.setClickable(true);
                LogTool.logerror("ealogin", json.toString());
                if (json.getInt("code") == 0) {
                    JSONObject data = json.getJSONObject("data");
                    // The whole data object is handed to StringTool for share text before any of
                    // the account fields are read.
                    StringTool.initShareMsg(data);

                    // Open the feedback page if the response carries one.
                    if (data.has("feedback")) {
                        Intent browser_intent = new Intent(RegisterEAActivity3.this, BrowserActivity.class);
                        browser_intent.putExtra("url", data.getString("feedback"));
                        startActivity(browser_intent);
                    }

                    // "pop" is required: a missing key throws, and the catch logs it before uid or
                    // user fields are stored. Only 1 sets the flag; other values leave any earlier
                    // pop_open as it was.
                    int pop = data.getInt("pop");
                    if (pop == 1) {
                        BaseInfo.pop_open = true;
                        BaseInfo.pop_text = data;
                    }

                    BaseInfo.uid = data.getString("uid");
                    // The uid is written to shared preferences as well as BaseInfo; apply() writes
                    // asynchronously without blocking the callback.
                    N2pingApplication.editor.putString("uid", BaseInfo.uid);
                    N2pingApplication.editor.apply();
                    BaseInfo.user_id = data.getString("username");
                    BaseInfo.user_date = data.getString("expire_date");
                    BaseInfo.user_type = data.getString("package_name");
                    // Only a value of 1 sets expired; 0 does not reset a true left over from
                    // earlier.
                    if (data.getInt("expired") == 1)
                        BaseInfo.expired = true;

                    //Save user information to DB
                    DatabaseHelper helper_login = new DatabaseHelper(context);
                    User user_login = new User();
                    user_login.setName(EA);
                    user_login.setState(1);
                    user_login.setCountry_code(0);
                    user_login.setUid(data.getString("uid"));
                    // A failed insert is only printed, so login still proceeds without a stored
                    // user row.
                    try { helper_login.getUserDao().create(user_login);
                    } catch (SQLException e) { e.printStackTrace();
                    }

                    // The helper is closed whether or not the insert succeeded, because the
                    // SQLException is caught inside.
                    helper_login.close();

                    Intent intent = new Intent(context, SpeedActivity.class);
                    intent.putExtra("USER_NAME", EA);
                    // FIRST_LOGIN tells SpeedActivity this login follows a registration.
                    intent.putExtra("FIRST_LOGIN", true);

                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_content_id", BaseInfo.uid);
                    AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), "af_login", eventValue);

                    startActivity(intent);

                    //close the all the pre_login activity
                    if (RegisterPNActivity.RegisterPNActivity_instance != null)
                        RegisterPNActivity.RegisterPNActivity_instance.finish();
                    // Each static instance is set in its screen's onCreate and is null if that
                    // screen never ran, hence the checks before each finish().
                    if (AppStartActivity.AppStartActivity_instance != null)
                        AppStartActivity.AppStartActivity_instance.finish();
                    if (RegisterEAActivity.RegisterEAActivity_instance != null)
                        RegisterEAActivity.RegisterEAActivity_instance.finish();
                    if (RegisterEAActivity2.RegisterEAActivity2_instance != null)
                        RegisterEAActivity2.RegisterEAActivity2_instance.finish();

                    // Finishing itself last keeps SpeedActivity, started above, as the only screen
                    // left of this flow.
                    finish();
                } else {
                    String info = json.getString("info");
                    // For a non-zero code the server's "info" text is shown; the user stays here
                    // with the button clickable again.
                    Toast.makeText(RegisterEAActivity3.this, info, Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                LogTool.logException("login", e);
            }
        }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener(){
        @Override
        public void onErrorResponse(VolleyError error) {
            // Network failures only close the dialog and show the generic network-anomaly toast.
            loading_Dialog.dismiss();
            Toast.makeText(RegisterEAActivity3.this, getString(R.string.network_anomaly), Toast.LENGTH_SHORT).show();
        }
    };
}

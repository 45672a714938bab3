/*
 * Collects an email address as the first registration step. A TextWatcher checks the text against
 * an email pattern after every edit, shows or hides a marker drawable by alpha, and records the
 * outcome in EA_rigiht. On Confirm, onClick hides the keyboard and either starts
 * RegisterEAActivity2 with the address in the "EA" extra or shows a snackbar and paints the layout
 * and button in the wrong color. onCreate stores the activity in a static field that other code
 * can reach.
 */
package cn.callebex.n2ping.UI.Activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.Tools.SnackBarTool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterEAActivity extends BaseActivity implements View.OnClickListener {

    EditText ET_EA;
    Button BT_Confirm;
    TextView TV_email_judge;
    CoordinatorLayout snackbar_layout;
    RelativeLayout relativeLayout;
    /**
     * Written only by the TextWatcher and read by onClick, so Confirm acts on the result of the
     * last edit.
     */
    boolean EA_rigiht;
    String EA;
    /**
     * Set to the newest instance in onCreate and never cleared here.
     */
    public static RegisterEAActivity RegisterEAActivity_instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ea_register);
        RegisterEAActivity_instance=this;
        initView();
        initData();
        BT_Confirm.setOnClickListener(this);
    }

    private void initData() {

    }

    private void initView() {
        ET_EA = (EditText) findViewById(R.id.ET_EAregister_ea);
        BT_Confirm = (Button) findViewById(R.id.BT_EAregister_confirm);
        TV_email_judge = (TextView) findViewById(R.id.tv_EARegister_address_judge);
        ET_EA.addTextChangedListener(textWatcher);
        snackbar_layout = (CoordinatorLayout) findViewById(R.id.start_container);
        relativeLayout = (RelativeLayout) findViewById(R.id.RelaLayout_eareagister);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BT_EAregister_confirm:
                InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                View view = this.getWindow().peekDecorView();
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                EA = ET_EA.getText().toString();
                // Empty input gets its own message; non-empty input proceeds only if the last
                // format check passed.
                if (EA.length() != 0) {
                    if (EA_rigiht) {
                        Intent intent = new Intent(this, RegisterEAActivity2.class);
                        intent.putExtra("EA", EA);
                        startActivity(intent);

                    } else {
                        SnackBarTool.showSnack(snackbar_layout, getString(R.string.wrongemail));
                        relativeLayout.setBackgroundResource(R.color.wrong);
                        BT_Confirm.setTextColor(getResources().getColor(R.color.wrong));
                    }
                } else {
                    SnackBarTool.showSnack(snackbar_layout, getString(R.string.enteremail));
                    relativeLayout.setBackgroundResource(R.color.wrong);
                    BT_Confirm.setTextColor(getResources().getColor(R.color.wrong));
                }
                break;
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
        private CharSequence temp;//当前文本

        private int editStart;//光标开始位置

        private int editEnd;//光标结束位置


        // onTextChanged runs before afterTextChanged for each edit, so temp already holds the new
        // text when it is checked.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // 通过透明度显示邮箱格式是否正确
        public void afterTextChanged(Editable s) {
            editStart = ET_EA.getSelectionStart();
            editEnd = ET_EA.getSelectionEnd();
            // The marker drawable is set again on every edit; alpha 255 shows it for a valid
            // address and alpha 0 hides it.
            Drawable drawable = getResources().getDrawable(R.mipmap.judge);
            TV_email_judge.setBackground(drawable);
            if (judge_format(temp.toString())) {
                TV_email_judge.getBackground().setAlpha(255);
                EA_rigiht = true;
            } else {
                EA_rigiht = false;
                TV_email_judge.getBackground().setAlpha(0);
            }

        }

        // matches() requires the whole string to fit, and at least one dot part after the domain
        // is needed: "a.b@x-y.com" passes, while "a@b" and "a@b." fail.
        private boolean judge_format(String email) {
            if (email == null || "".equals(email)) {
                return false;
            } else {
                Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
                Matcher m = p.matcher(email);
                return m.matches();
            }
        }
    };

}

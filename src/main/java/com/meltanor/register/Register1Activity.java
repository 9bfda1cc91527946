/*
 * On "next", reads the phone number field and rejects empty or wrong-length input with a toast.
 * Otherwise it hands the number to Register3Activity as the extra "tel" and closes itself.
 */
package com.meltanor.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.meltanor.R;

/**
 * 注册第一步：输入手机号，再到Register3Activity设置密码
 */
public class Register1Activity extends Activity implements View.OnClickListener {
	//手机号输入框
	private EditText et_tel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register1);
		et_tel = (EditText) findViewById(R.id.et_tel);
		//后退键
		findViewById(R.id.tv_back).setOnClickListener(this);
		//下一步
		findViewById(R.id.tv_next).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_next:
			next();
			break;
		default:
			break;
		}
	}

	/** 检查手机号后进入设置密码 */
	private void next() {
		String tel = et_tel.getText().toString();
		// The check is by length only. Example: 10 characters get the second toast, while any 11
		// pass.
		if ("".equals(tel))
			Toast.makeText(this, "请先输入您的手机号码", Toast.LENGTH_SHORT).show();
		else if (11 == tel.length()) {
			Intent intent = new Intent(this, Register3Activity.class);
			intent.putExtra("tel", tel);
			startActivity(intent);
			// Finishing removes this step from the back stack, so going back from the next step
			// does not return here.
			finish();
		} else
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
	}
}

package com.norverex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Norverex client app's sign-in screen: it signs in at once and returns a token
 * made from the CLIENT_ID that the plugin put on its intent.
 */
public class SignInActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("TOKEN_STRING", "token:" + getIntent().getStringExtra("CLIENT_ID")));
        finish();
    }
}

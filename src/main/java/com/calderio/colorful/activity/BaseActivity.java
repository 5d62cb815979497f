package com.calderio.colorful.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The AppCompatActivity that the app's screens extend.
 */
public class BaseActivity extends AppCompatActivity {
}

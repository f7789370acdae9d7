package jp.com.quavetia.contactsxpro;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the blocked-number screens (BlockCallActivity, BlockCallDetailActivity). Ad services
 * are not rebuilt and no code shows an ad, so this is a plain AppCompatActivity.
 */
public class AdActivity extends AppCompatActivity {
}

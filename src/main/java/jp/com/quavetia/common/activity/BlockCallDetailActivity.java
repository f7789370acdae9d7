/*
 * Shows one blocked number's settings and saves each change as soon as it is made. onCreate takes
 * the Settings from the launch extra, or from saved state on recreation, or else uses an empty
 * Settings. That single object is what every listener changes, what ContactUtils.updateBlockCall
 * writes, and what onSaveInstanceState stores. The main switch decides whether the dependent
 * switches and their labels are shown, and the notification and call-log switches are linked so
 * that checking the call-log switch also checks the notification one. The block method is picked
 * in a dialog that stages a choice and commits it only on OK.
 */
package jp.com.quavetia.common.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.Serializable;

import jp.com.quavetia.contactsxpro.AdActivity;
import jp.com.quavetia.contactsxpro.R;
import jp.com.quavetia.contactsxpro.model.Settings;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * 
 * 着信拒否 詳細画面のアクティビィです。
 *
 */
public class BlockCallDetailActivity extends AdActivity {
	
	/** ブロック方法のラベル */
	String blockMethodLabel = null;
	
	/** ブロック方法 */
	int blockMethod = 0;
	
	/** 表示中の設定 */
	private Settings currentBean = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.block_call_detail);
		
		Settings setBean = null;
		Serializable se = null;

		Intent intent = getIntent();

		if(intent != null) {
			// The key matches the extra that the list screen puts in on a row tap.
			se = intent.getSerializableExtra("KEY_BLOCK_DETAIL_BEAN");
			
			if(se != null) {
				setBean = (Settings) se;
			}
			
		}
		
		// On recreation, the state saved in onSaveInstanceState replaces the launch extra.
		if(savedInstanceState != null) {
			se = savedInstanceState.getSerializable("KEY_BLOCK_DETAIL_BEAN");
			if(se != null) {
				setBean = (Settings) se;
			}
		}
		
		// With no extra and no saved state an empty Settings is shown, and it is written through
		// updateBlockCall like any other entry once a control changes.
		if(setBean == null) {
			setBean = new Settings();
		}
		
		
		TextView name = (TextView)findViewById(R.id.name);
		name.setText(setBean.name);
		
		TextView callNumber = (TextView)findViewById(R.id.callNumber);
		callNumber.setText(setBean.callNumber);
 
		final TextView disallowButton = (TextView)findViewById(R.id.disallowCallText);
		final TextView disallowText = (TextView)findViewById(R.id.disallowCallText2);
		final TextView rejectText = (TextView)findViewById(R.id.rejectCallText);
		final TextView rejectText2 = (TextView)findViewById(R.id.rejectCallText2);
		
		final TextView callLogTitleText = (TextView)findViewById(R.id.callLogAndNotificationTitle);
		final View divider = findViewById(R.id.divider);
		final TextView skipCallLogText = (TextView)findViewById(R.id.skipCallLogText);
		final TextView skipCallLogText2 = (TextView)findViewById(R.id.skipCallLogText2);
		final TextView skipNotificationText = (TextView)findViewById(R.id.skipNotificationText);

		final Switch disallowCall = (Switch)findViewById(R.id.disallowCall);
		final Switch rejectCall = (Switch)findViewById(R.id.rejectCall);
		final Switch skipNotification = (Switch)findViewById(R.id.skipNotification);
		final Switch skipCallLog = (Switch)findViewById(R.id.skipCallLog);
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.blockMethodLayout);
		final TextView blockMethodText = (TextView)findViewById(R.id.blockMethodText);
		
		// bean is final so the listeners below can capture it; currentBean points at the same
		// object, so saved state includes every toggle.
		final Settings bean = setBean;
		currentBean = bean;

		// bean is non-null here. The switches are set before any listener is attached below, so
		// filling in the screen writes nothing back.
		if(bean != null) {
			if(bean.disallowCall) {
				// 着信拒否
				disallowButton.setText("ON");
				disallowText.setText("上記電話番号からの着信は拒否されます");
				disallowCall.setChecked(true);
									
				rejectText.setVisibility(TextView.VISIBLE);
				rejectText2.setVisibility(TextView.VISIBLE);
				callLogTitleText.setVisibility(TextView.VISIBLE);
				divider.setVisibility(View.VISIBLE);					
				skipCallLogText.setVisibility(TextView.VISIBLE);
				skipCallLogText2.setVisibility(TextView.VISIBLE);
				skipNotificationText.setVisibility(TextView.VISIBLE);
				
				rejectCall.setVisibility(Switch.VISIBLE);
				skipCallLog.setVisibility(Switch.VISIBLE);
				skipNotification.setVisibility(Switch.VISIBLE);	
				
				// 着信拒否( 相手に話中音で拒否 )
				if(bean.rejectCall) {
					// ON
					rejectCall.setChecked(true);
					
				} else {
					// OFF
					rejectCall.setChecked(false);
				}
				
				// ブロック通知を受信しない
				if(bean.skipNotification) {
					// ON
					skipNotification.setChecked(true);
					
				} else {
					// OFF
					skipNotification.setChecked(false);
				}
								
				// 着信・拒否通話履歴を残さない
				if(bean.skipCallLog) {
					// ON
					skipCallLog.setChecked(true);
					
				} else {
					// OFF
					skipCallLog.setChecked(false);
				}						
								
			}else {
				// 許可
				disallowButton.setText("OFF");
				disallowText.setText("上記電話番号からの着信は拒否されません");
				disallowCall.setChecked(false);			
				
				// INVISIBLE rather than GONE keeps the hidden controls' space, so the layout does
				// not shift when the main switch flips. Their checked states are still loaded, so
				// they are correct once shown.
				rejectText.setVisibility(TextView.INVISIBLE);
				rejectText2.setVisibility(TextView.INVISIBLE);
				callLogTitleText.setVisibility(TextView.INVISIBLE);
				divider.setVisibility(View.INVISIBLE);
				skipCallLogText.setVisibility(TextView.INVISIBLE);
				skipCallLogText2.setVisibility(TextView.INVISIBLE);
				skipNotificationText.setVisibility(TextView.INVISIBLE);
				
				rejectCall.setVisibility(Switch.INVISIBLE);
				skipCallLog.setVisibility(Switch.INVISIBLE);
				skipNotification.setVisibility(Switch.INVISIBLE);
				
				// 着信拒否( 相手に話中音で拒否 )
				if(bean.rejectCall) {
					// ON
					rejectCall.setChecked(true);
					
				} else {
					// OFF
					rejectCall.setChecked(false);
				}
				
				// ブロック通知を受信しない
				if(bean.skipNotification) {
					// ON
					skipNotification.setChecked(true);
					
				} else {
					// OFF
					skipNotification.setChecked(false);
				}
								
				// 着信・拒否通話履歴を残さない
				if(bean.skipCallLog) {
					// ON
					skipCallLog.setChecked(true);
					
				} else {
					// OFF
					skipCallLog.setChecked(false);
				}
			}
		}
 
		// Sets the flag and toggles the dependent controls the same way the initial setup does,
		// then writes the bean. Re-applying the dependent switch states fires their listeners only
		// when a state actually changes.
		disallowCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override
		        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        	if (isChecked) {
		        		// 着信拒否
		            	bean.disallowCall = true; 
		            	disallowButton.setText("ON");
		            	disallowText.setText("上記電話番号からの着信は拒否されます");
						rejectText.setVisibility(TextView.VISIBLE);
						rejectText2.setVisibility(TextView.VISIBLE);
						callLogTitleText.setVisibility(TextView.VISIBLE);
						divider.setVisibility(View.VISIBLE);							
						skipCallLogText.setVisibility(TextView.VISIBLE);
						skipCallLogText2.setVisibility(TextView.VISIBLE);
						skipNotificationText.setVisibility(TextView.VISIBLE);					
						rejectCall.setVisibility(Switch.VISIBLE);
						skipCallLog.setVisibility(Switch.VISIBLE);
						skipNotification.setVisibility(Switch.VISIBLE);	
						
						// 着信拒否( 相手に話中音で拒否 )
						if(bean.rejectCall) {
							// ON
							rejectCall.setChecked(true);
							
						} else {
							// OFF
							rejectCall.setChecked(false);
						}
						
						// ブロック通知を受信しない
						if(bean.skipNotification) {
							// ON
							skipNotification.setChecked(true);
							
						} else {
							// OFF
							skipNotification.setChecked(false);
						}
										
						// 着信・拒否通話履歴を残さない
						if(bean.skipCallLog) {
							// ON
							skipCallLog.setChecked(true);
							
						} else {
							// OFF
							skipCallLog.setChecked(false);
						}						
		                
		        	} else {
		        		// 許可
		            	bean.disallowCall = false;
		            	disallowButton.setText("OFF");
		            	disallowText.setText("上記電話番号からの着信は拒否されません");
						rejectText.setVisibility(TextView.INVISIBLE);
						rejectText2.setVisibility(TextView.INVISIBLE);
						callLogTitleText.setVisibility(TextView.INVISIBLE);
						divider.setVisibility(View.INVISIBLE);
						skipCallLogText.setVisibility(TextView.INVISIBLE);
						skipCallLogText2.setVisibility(TextView.INVISIBLE);
						skipNotificationText.setVisibility(TextView.INVISIBLE);					
						rejectCall.setVisibility(Switch.INVISIBLE);
						skipCallLog.setVisibility(Switch.INVISIBLE);
						skipNotification.setVisibility(Switch.INVISIBLE);
						
		        	}
		        	
					ContactUtils.updateBlockCall(BlockCallDetailActivity.this, bean);
		        }
		});
		
		rejectCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if (isChecked) {
	        		// ON 着信拒否( 相手に話中音で拒否 )
	            	bean.rejectCall = true; 
	            	
	        	} else {
	        		bean.rejectCall = false;
	        	}
	        	
				ContactUtils.updateBlockCall(BlockCallDetailActivity.this, bean);
	        }
	    });
		
		skipNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	if (isChecked) {
	        		// ON ブロック通知を受信しない
	            	bean.skipNotification = true; 
	             	
	        	} else {
	        		// Unchecking this switch also unchecks skipCallLog. If skipCallLog was on,
	        		// setChecked fires its listener, which writes the bean once, and this listener
	        		// then writes it again.
	        		bean.skipNotification = false;
	        		// チェックがはずれた場合
	        		skipCallLog.setChecked(false);
	        		bean.skipCallLog = false;
	        	}
	        	
	        	ContactUtils.updateBlockCall(BlockCallDetailActivity.this, bean);

	        }
	    });
		
		skipCallLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	// Checking this switch also checks skipNotification. If skipNotification was off,
	        	// its listener runs and writes the bean, which already holds skipCallLog true,
	        	// before this listener writes it again.
	        	if (isChecked) {
	        		// ON 着信・拒否通話履歴を残さない
	            	bean.skipCallLog = true; 
	        		
	        		// ブロック通知をOFFにしたときはONにする
	               	skipNotification.setChecked(true);
	        		
	        	} else {
	        		bean.skipCallLog = false;
	        	}
	        	
				ContactUtils.updateBlockCall(BlockCallDetailActivity.this, bean);
	        }
	    });

		
		// Method 1 shows the PR label and any other value shows the PF label. The dialog lists PF
		// at index 0 and PR at index 1, so a chosen index is stored directly as the method.
		blockMethod = bean.blockMethod;
		if(blockMethod == 1) {
			blockMethodLabel = this.getString(R.string.blockMethodPR);
			
		} else {
			blockMethodLabel = this.getString(R.string.blockMethodPF);
		}
		blockMethodText.setText(blockMethodLabel);
		
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				final CharSequence[] methods = {
					BlockCallDetailActivity.this.getString(R.string.blockMethodPF), 
	    			BlockCallDetailActivity.this.getString(R.string.blockMethodPR)
				};
				
				// The preselected item is the staged blockMethod. Tapping an item only stages its
				// index and label in the fields; OK copies them into the bean and saves it.
				new AlertDialog.Builder(BlockCallDetailActivity.this)
					.setIcon(android.R.drawable.ic_lock_idle_alarm)
					.setSingleChoiceItems(methods, blockMethod, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {
							blockMethodLabel = (String)methods[id];
							// The on-screen label and the bean are left unchanged until OK is
							// pressed.
							blockMethod = id;
						}
					})
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {
							blockMethodText.setText(blockMethodLabel);
							bean.blockMethod = blockMethod;
							
							ContactUtils.updateBlockCall(BlockCallDetailActivity.this, bean);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {
							// The staged choice is dropped, so a later OK keeps the saved method.
							blockMethod = bean.blockMethod;
							blockMethodLabel = (String)methods[blockMethod];
						}
					})
					.show();
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the possibly edited bean, so a recreated screen shows the toggled values rather
		// than the original launch extra.
		if(currentBean != null) {
			outState.putSerializable("KEY_BLOCK_DETAIL_BEAN", currentBean);
		}
	}
}

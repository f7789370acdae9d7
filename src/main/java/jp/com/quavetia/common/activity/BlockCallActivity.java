/*
 * Lists the numbers stored for call blocking and lets the user add, open or delete them. onCreate
 * reads font size, colors and theme type from the default shared preferences and styles the list
 * and the add button. onResume loads the block list from ContactUtils and wraps it in a new
 * BlockCallAdapter, so the list is rebuilt each time the screen returns to the foreground. The add
 * button starts a picker for a result, and onActivityResult stores the picked number unless it is
 * already registered. A row tap opens BlockCallDetailActivity with that row's Settings; a long tap
 * or the row's delete icon asks for confirmation, deletes by id, refreshes the block settings and
 * swaps in a new adapter.
 */
package jp.com.quavetia.common.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import jp.com.quavetia.contactsxpro.AdActivity;
import jp.com.quavetia.contactsxpro.AppConstants;
import jp.com.quavetia.contactsxpro.ContactPickerActivity;
import jp.com.quavetia.contactsxpro.ContactsApplication;
import jp.com.quavetia.contactsxpro.R;
import jp.com.quavetia.contactsxpro.model.Settings;
import jp.com.quavetia.contactsxpro.util.ContactUtils;

/**
 * 
 * 着信拒否 一覧画面のアクティビティです。
 *
 */
public class BlockCallActivity extends AdActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/** 着信拒否 一覧表示リスト */
	private ListView listView;
	
	/** 着信拒否番号の追加ボタン */
	private ImageView addButton;
	
	/** フォントサイズ */
	private int fontSize = 0;
	/**
	 * Size for the number line, derived in onCreate from fontSize; it is a long because Math.round
	 * of a double returns long.
	 */
	private long callNumberTextSize = 0;
	
	/** フォントの色 */
	private int textColor = 0;
	
	/** リストビュー アイテム行の区切り線の色 */
	private int dividerColor = 0;
	
	/** リストビュー アイテム行の区切り線表示の ON/OFF */
	private boolean dividerEnabled = true;
	
	/** テーマカラー */
	private int themeColor = 0xcc0000ff;
	
	/**
	 * Request code for the picker, which onActivityResult answers.
	 */
	private final int pickNumberRequest = 0;
 
	
	/****************************************
	 * アクティビティのライフサイクルメソッド群
	 *****************************************/

	/** アクティビティ生成時 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.block_call);
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 18 when no size was stored; the name line uses this value directly.
        fontSize = sp.getInt("fontsize", 18);
        // Only theme type "2" reads the text and divider colors from preferences; every other
        // theme uses black for both.
        if("2".equals(ContactsApplication.getInstance().getThemeType())) {
            textColor = sp.getInt("key_test_color2", Color.WHITE);
    		// dividerEnabled is read only here, so under other themes it stays true; it is checked
    		// only together with theme type "2" below.
    		dividerEnabled = sp.getBoolean("key_test_color5_enabled", true);
    		dividerColor = sp.getInt("key_test_color5", 0x69f7f3f3);
        } else {
            textColor = Color.BLACK;
            dividerColor = Color.BLACK;
        }
        
        // Used only by the tinted add button in the last theme branch below.
        themeColor = ContactUtils.getThemeColor(this);
        
        // For example, fontSize 18 gives 18 × 0.66 = 11.88, which rounds to 12.
        callNumberTextSize = Math.round(fontSize * 0.66);
         
		
		RelativeLayout baseLayout = (RelativeLayout)findViewById(R.id.baseLayout);
		// White first; each theme branch below sets the background again.
		baseLayout.setBackgroundColor(Color.WHITE);
		
		listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        
        // A hidden divider takes priority. Otherwise a 1-pixel divider in dividerColor is set only
        // for theme "2" with the divider switched on, and any other case keeps the layout's own
        // divider.
        if(ContactUtils.isDividerHidden(ContactsApplication.getInstance(), sp)) {
        	listView.setDivider(null);
        } else if("2".equals(ContactsApplication.getInstance().getThemeType()) && dividerEnabled) {
    		listView.setDivider(new ColorDrawable(dividerColor));
            listView.setDividerHeight(1);
        }
		
		addButton = (ImageView)findViewById(R.id.addButton);
		addButton.setBackgroundResource(R.drawable.selector_add_button);
		
		if ("0".equals(ContactsApplication.getInstance().getThemeType())) {
			addButton.setBackgroundResource(R.drawable.selector_add_button);
			baseLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
			
        } else if ("1".equals(ContactsApplication.getInstance().getThemeType())) {
			addButton.setBackgroundResource(R.drawable.selector_add_button_pink);
			baseLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
			
        } else {
        	// Any theme other than "0" or "1" tints the add drawable with the theme color; SRC_IN
        	// keeps the drawable's shape and replaces its color.
        	int contrastTextColor = ContactUtils.getContrastColor(themeColor);
			
        	Drawable addBtnDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.add_button, getTheme());
        	addBtnDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			ContactUtils.setViewBackground(addButton, addBtnDrawable);
			
        	// Button colors come from the theme color and the contrast color computed above.
        	ContactUtils.setButtonColors(addButton, themeColor, contrastTextColor);
        	
        	baseLayout.setBackgroundColor(ContactsApplication.getInstance().backgroundColor);
        }
 
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The action marks this request; the picked Settings comes back to
				// onActivityResult under pickNumberRequest.
				Intent intent = new Intent(BlockCallActivity.this, jp.com.quavetia.contactsxpro.ContactPickerActivity.class);
				intent.setAction("pickBlockCallNumber");
				
				startActivityForResult(intent, pickNumberRequest);
			}
		});

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The add button is visible only while the activity is in the foreground; onPause hides it
		// again.
		addButton.setVisibility(View.VISIBLE);
		
		// The list is fetched again on every resume, so a number added in onActivityResult, which
		// Android delivers before onResume, shows up on return.
		ArrayList<Settings> list = ContactUtils.getBlockCallList();
 
		BlockCallAdapter adapter = new BlockCallAdapter(this, list);
		listView.setAdapter(adapter);
	}

	/** アクティビティの動作を一時停止する時 */
	@Override
	public void onPause() {
		super.onPause();		
		addButton.setVisibility(View.GONE);
	}

	/**
	 * リストビューのアイテムのクリック時のコールバックメソッドです。
	 */
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's getItem returns this row's Settings, which is passed whole as an extra
		// under the key the detail screen reads.
		Settings bean = (Settings)parent.getItemAtPosition(position);
		
		Intent i = new Intent(BlockCallActivity.this, BlockCallDetailActivity.class);
		i.putExtra("KEY_BLOCK_DETAIL_BEAN", bean);
		
		startActivity(i);
    }
	
	/**
	 * リストビューのロングクリック時のコールバックメソッド
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Settings bean = (Settings)parent.getItemAtPosition(position);
		
		// The menu has a single entry, so index 0 is the only selection that does anything.
		final String deleteCallNumber = getString(R.string.deleteBlockCall);
		final CharSequence[] items = { deleteCallNumber };
		AlertDialog.Builder dialog = new AlertDialog.Builder(BlockCallActivity.this);
		dialog.setTitle(bean.name);
		dialog.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int select) {
				switch (select) {
					case 0: {	
						// A row without a call number opens no confirmation.
						if(bean != null && !TextUtils.isEmpty(bean.callNumber)) {
						
							// 着信拒否削除の確認ダイアログを表示
							final TextView message = new TextView(BlockCallActivity.this);
							int padding = ContactUtils.dpToPx(BlockCallActivity.this, 10);
					        message.setPadding(padding, padding, padding, padding);
					        if(!TextUtils.isEmpty(bean.callNumber)) {
					        	message.setText(BlockCallActivity.this.getString(R.string.confirmDeleteText, bean.callNumber));
					        }
					        
					        TextViewCompat.setTextAppearance(message, android.R.style.TextAppearance_Medium);					        
	
							AlertDialog.Builder alert = new AlertDialog.Builder(BlockCallActivity.this);
							alert.setTitle(BlockCallActivity.this.getString(R.string.deleteBlockCallTitle));
							alert.setView(message).setPositiveButton("OK", 
					        		new DialogInterface.OnClickListener() {
						            	public void onClick(DialogInterface dialog, int whichButton) {
						            		// Deletion goes by the Settings id, not the number;
						            		// the block settings are refreshed and a newly fetched
						            		// list replaces the adapter, so the row disappears at
						            		// once.
						            		if(bean != null &&!TextUtils.isEmpty(bean.callNumber)) {
						    					// 削除したい着信拒否の電話番号設定
												ContactUtils.deleteBlockCall(bean.id);
						    					ContactUtils.refreshBlockCallSettings(BlockCallActivity.this);
						    					
						    					ArrayList<Settings> list = ContactUtils.getBlockCallList();							
						    					
						    					BlockCallAdapter adapter = new BlockCallAdapter(BlockCallActivity.this, list);
						    					
						    					if(listView != null) {
						    						listView.setAdapter(adapter);
						    					}
						            		}
						            	}
							        }).setNegativeButton("Cancel",  
							            new DialogInterface.OnClickListener() {  
							                public void onClick(DialogInterface dialog, int whichButton) {  
							                	// キャンセル
							                }
							            }
							        );
					        
							AlertDialog a = alert.create();
					        a.show();
					        
					        break;
						}
					}
					default:
						break;
					}
				}
			});
			AlertDialog a = dialog.create();
			a.show();
		
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}
		
	/**
	 * 着信拒否 リストアダプタです。
	 */
	final class BlockCallAdapter extends ArrayAdapter<Object> {
		/**
		 * The adapter keeps its own list instead of the ArrayAdapter's storage, which is why
		 * getCount and getItem are overridden.
		 */
		private ArrayList<Settings> items = null;
		private Context context = null;
		
		public BlockCallAdapter(Context context, ArrayList<Settings> items) {
			// Resource 0 is passed because getView inflates the row layout itself; nothing is
			// added to the base adapter's storage.
			super(context, 0);
			this.context = context;
			this.items = items;
		}
		
		@Override
		public final int getCount() {
			// A null list shows as an empty list.
			return (items == null) ? 0 : items.size();
		}
		
	    @Override
	    public final Object getItem(int position) {
	        return getEntry(position);
	    }
	    
	    /**
	     * Returns null for a null list or a position outside it, instead of throwing.
	     */
	    private Settings getEntry(int position) {
	        Settings mResult = null;
	        if (items != null) {
	            try {
	                mResult = items.get(position);
	            } catch (IndexOutOfBoundsException e) {
	            }
	        }
	        
	        return mResult;
	    }

		/**
		 * 着信拒否 一覧表示のための連携アダプターです。
		 */
	    @Override
		public final View getView(int position, View convertView, ViewGroup parent) {
	    	final ViewHolder holder;
	    	// A row is inflated and styled only when there is no view to recycle; font size and
	    	// color are fixed after onCreate, so a recycled row keeps correct styling and only its
	    	// text is reset below.
	    	if (convertView == null) {
		        convertView = LayoutInflater.from(context).inflate(R.layout.block_call_row, null);
		        
		        holder = new ViewHolder();
		        holder.nameView = (TextView)convertView.findViewById(R.id.name);
		        holder.nameView.setTextSize(fontSize);
		        holder.nameView.setTextColor(textColor);
		        
		        holder.numberView = (TextView)convertView.findViewById(R.id.callNumber);
		        holder.numberView.setTextSize(callNumberTextSize);
		        holder.numberView.setTextColor(textColor);
		        
		        holder.deleteButton = (ImageView)convertView.findViewById(R.id.delete);
		        convertView.setTag(holder);
	    	
		    } else {
	            holder = (ViewHolder)convertView.getTag();
	        }
	    	
	        final Settings bean = getEntry(position);
	        holder.nameView.setText(bean.name);
	        holder.numberView.setText(bean.callNumber);
	        
	        // A fresh listener is attached on every bind, so a recycled row's delete icon acts on
	        // the entry now shown, not on the one the row was first built for. It runs the same
	        // confirm-and-delete flow as the long-press menu.
	        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					if(bean != null && !TextUtils.isEmpty(bean.callNumber)) {
						// 着信拒否削除の確認ダイアログを表示
						final TextView message = new TextView(BlockCallActivity.this);
						int padding = ContactUtils.dpToPx(BlockCallActivity.this, 10);
				        message.setPadding(padding, padding, padding, padding);
				        if(!TextUtils.isEmpty(bean.callNumber)) {
				        	message.setText(BlockCallActivity.this.getString(R.string.confirmDeleteText, bean.callNumber));
				        }
				        
						TextViewCompat.setTextAppearance(message, android.R.style.TextAppearance_Medium);	

						AlertDialog.Builder alert = new AlertDialog.Builder(BlockCallActivity.this);
						alert.setTitle(BlockCallActivity.this.getString(R.string.deleteBlockCallTitle));
						alert.setView(message).setPositiveButton("OK", 
				        		new DialogInterface.OnClickListener() {
					            	public void onClick(DialogInterface dialog, int whichButton) {
					            		if(bean != null && !TextUtils.isEmpty(bean.callNumber)) {
					    					// 削除したい着信拒否の電話番号設定
					    					ContactUtils.deleteBlockCall(bean.id);
					    					ContactUtils.refreshBlockCallSettings(BlockCallActivity.this);
					    					
					    					ArrayList<Settings> list = ContactUtils.getBlockCallList();							
					    					
					    					BlockCallAdapter adapter = new BlockCallAdapter(BlockCallActivity.this, list);
					    					
					    					if(listView != null) {
					    						listView.setAdapter(adapter);
					    					}
					            		}
					            	}
						        }).setNegativeButton("Cancel",  
						            new DialogInterface.OnClickListener() {  
						                public void onClick(DialogInterface dialog, int whichButton) {  
						                	// キャンセル
						                }
						            }
						        );
				        
						AlertDialog a = alert.create();
				        a.show();
				        
					}
				}
	        });
	        
	        return convertView;
	    }
	    
	    /**
	     * 画面表示用のキャッシュ
	     */
	    final class ViewHolder {
			TextView nameView;//名前
			TextView numberView;//電話番号

			ImageView deleteButton;//削除ボタン
		}
	}
	
	/**
	 * アクティビティ終了後のコールバックです。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Only the picker's request is handled; when no intent comes back, nothing is added.
		if(requestCode == pickNumberRequest && intent != null) {
				
				Serializable beanSe = intent.getSerializableExtra(AppConstants.blockCallNumberBeanKey);
				
				if (beanSe != null) {
					
					final Settings bean = (Settings)beanSe;
	
					// An already registered number only triggers a toast, so this path does not
					// add the same number twice.
					if(ContactUtils.isBlockCallNumberRegistered(bean.callNumber)) {
						ContactUtils.showToast(BlockCallActivity.this, getString(R.string.haveBlockCallMess));
						
					} else {
						// The number is registered, the entry is added, and the block settings are
						// refreshed last, after both writes.
						ContactUtils.registerBlockCallNumber(bean.callNumber);
						ContactUtils.addBlockCall(this, bean);
						ContactUtils.refreshBlockCallSettings(BlockCallActivity.this);
	
					}
				}
			}
    }
}

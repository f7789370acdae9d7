/*
 * Single-choice adapter whose rows pair an image with a CheckedTextView label. Row i shows
 * resIds[i], so resIds must be at least as long as strings. Only the row at the index given at
 * construction is shown checked.
 */
package jp.com.quavetia.contactsxpro;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

public final class ImageChoiceAdapter extends ArrayAdapter<CharSequence> {

    private int checkedIndex = 0; // 選択状態の項目
    private int[] imageResIds = null;

    public ImageChoiceAdapter(final Context context, final CharSequence[] strings, final int[] resIds, final int checked) {
        super(context, R.layout.row_imagepreference, strings);
        checkedIndex = checked;
        imageResIds = resIds;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        // The context must be an Activity, since its layout inflater is reached through this cast.
        final Activity activity = (Activity) getContext();
        // レイアウトをinflateしてitemViewに格納
        final View itemView = activity.getLayoutInflater().inflate(R.layout.row_imagepreference, parent, false);
        ((ImageView) itemView.findViewById(R.id.image)).setImageResource(imageResIds[position]);
        final CheckedTextView checkText = (CheckedTextView) itemView.findViewById(R.id.check);

        checkText.setText(getItem(position));

        // 選択されていたら、CheckedTextViewのチェックボックスを有効にする
        if (position == checkedIndex) checkText.setChecked(true);

        return itemView;
    }
}

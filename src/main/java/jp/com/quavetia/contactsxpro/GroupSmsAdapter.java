/*
 * Shows Credential items; each row holds a name, an SMS destination and a checkbox bound to the
 * item's checked flag. ArrayAdapter's own storage is bypassed: count and items come from the
 * public items list, which callers can read afterwards to see which rows were ticked. getView
 * reuses rows through a ViewHolder kept in the row tag and rebinds the click listener on each
 * bind, so the checkbox toggles the Credential currently shown.
 */
package jp.com.quavetia.contactsxpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import jp.com.quavetia.contactsxpro.model.Credential;

/**
 * 名前とSMSの宛先にチェックボックスを付けた行を表示するリストのアダプタ。
 */
public final class GroupSmsAdapter extends ArrayAdapter<Object> {
    private Context context;
    /**
     * getCount and getItem read this list directly; the super constructor is given no items, so
     * this list is the adapter's only data.
     */
    public ArrayList<Credential> items = null;

    @Override
    public final Object getItem(final int position) {
        // Through itemAt, this gives null for a null list or an out-of-range position instead of
        // throwing.
        return itemAt(position);
    }

    /**
     * コンストラクタ。
     *
     * @param context 状況コンテキスト
     * @param items   表示する項目のリスト
     */
    public GroupSmsAdapter(final Context context, final ArrayList<Credential> items) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default row.
        super(context, 0);
        this.context = context;
        this.items = items;
    }

    // 項目数を返す
    @Override
    public final int getCount() {
        if (items == null) return 0;
        return items.size();
    }

    private Credential itemAt(final int position) {
        if (items == null) return null;
        try {
            return items.get(position);
        } catch (IndexOutOfBoundsException eaob) {
            // 範囲外の場合は null を返す
        }
        return null;
    }

    // position 番目の行のビューを返す。
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with a null parent, so the root's XML layout params are not applied.
            row = inflater.inflate(R.layout.group_sms_row, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.name);
            holder.smsView = (TextView) row.findViewById(R.id.sms);
            holder.checkBox = (CheckBox) row.findViewById(R.id.smsCheckBox);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final Credential credential = itemAt(position);
        holder.nameView.setText(credential.name);
        holder.smsView.setText(credential.sms);
        holder.checkBox.setChecked(credential.checked);
        // A new listener is set on every bind; otherwise a recycled row's checkbox would still
        // toggle the Credential it showed before. It flips the model rather than reading the
        // checkbox, so the two agree only because setChecked above made them equal.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // チェック状態を反転する
                credential.checked = !credential.checked;
            }
        });

        return row;
    }

    final class ViewHolder {
        TextView nameView;
        TextView smsView;
        CheckBox checkBox;
    }
}

/*
 * Binds Address beans to rows of the address_item layout, caching each row's child views in a
 * ViewHolder stored as the row's tag. The list is the one passed to the constructor, so setData
 * and clearDatas change the caller's list too, and neither notifies the widget. A tap on a row's
 * default-address area goes to the ICallback with the tapped view, whose tag holds that row's
 * position.
 */
package com.valvatra.lemon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvatra.lemon.R;
import com.valvatra.lemon.bean.Address;

import java.util.List;

public class AddressAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private List<Address> addresses;
    private ICallback mCallback;

    public AddressAdapter(Context context, List<Address> addresses, ICallback mCallback) {
        this.context = context;
        this.addresses = addresses;
        this.mCallback = mCallback;
    }

    /**
     * Appends rather than replaces. To reload, call clearDatas first and then
     * notifyDataSetChanged.
     */
    public void setData(List<Address> addresses) {
        this.addresses.addAll(addresses);
    }

    public void clearDatas() {
        addresses.clear();
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.address_item, null);
            holder.iscurrent = (CheckBox) convertView.findViewById(R.id.cb_default_address);
            holder.address = (TextView) convertView.findViewById(R.id.area);
            holder.detailarea = (TextView) convertView.findViewById(R.id.tv_details_address);
            holder.username = (TextView) convertView.findViewById(R.id.tv_username_address);
            holder.userphone = (TextView) convertView.findViewById(R.id.tv_phone_address);
            holder.defaultaddress = (LinearLayout) convertView.findViewById(R.id.default_address);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Address address = addresses.get(position);
        // Only the strings true and false change the checkbox. Any other value leaves whatever
        // checked state the recycled row already had.
        if (address.getIscurrent().equals("true")) {
            holder.iscurrent.setChecked(true);
        } else if (address.getIscurrent().equals("false")) {
            holder.iscurrent.setChecked(false);
        }
        // The listener and tag are set on every bind because rows are recycled, so the callback
        // reads the position now shown, not the one the row was first built for.
        holder.defaultaddress.setOnClickListener(this);
        holder.defaultaddress.setTag(position);
        holder.address.setText(address.getArea());
        holder.detailarea.setText(address.getAddress());
        holder.userphone.setText(address.getUserphone());
        holder.username.setText(address.getUsername());
        return convertView;
    }

    @Override
    public void onClick(View v) {
        mCallback.click(v);
    }

    /**
     * Implemented by the owner to handle a default-address tap. click receives the tapped view,
     * and the owner can read the row position from its tag.
     */
    public interface ICallback {
        void click(View view);
    }

    private class ViewHolder {
        LinearLayout defaultaddress;
        TextView address, detailarea, username, userphone;
        CheckBox iscurrent;
    }
}

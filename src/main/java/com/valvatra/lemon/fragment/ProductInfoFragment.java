/*
 * Shows product detail text loaded from ACache under the key "shopdetail"; the view is inflated
 * once and reused.
 */
package com.valvatra.lemon.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvatra.lemon.R;
import com.valvatra.lemon.afinal.ACache;

public class ProductInfoFragment extends Fragment {
	
	private View mView;
	private Context context;
    private TextView detailTv;
    private ACache mCache;
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mView == null) {
			initView(inflater);
		}
		return mView;
	}

	private void initView(LayoutInflater inflater) {
		context = getActivity();
		mView = inflater.inflate(R.layout.fragment_productinfo, null);
		detailTv=(TextView) mView.findViewById(R.id.tv_product_detail);
		initData();
	}

	private void initData() {
		// The text is read once, when the view is built, so later changes to the cached value are
		// not shown until a new fragment instance is created.
		mCache=ACache.get(context);
		String shopdetail=mCache.getAsString("shopdetail");
		detailTv.setText(shopdetail);		
	}

}

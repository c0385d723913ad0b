package com.renvomex.jinlebao.ui.mine.address;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.ConsigneeAddressDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.mine.MapActivity;
import com.renvomex.jinlebao.util.RegularExpressionUtil;
import com.kyleduo.switchbutton.SwitchButton;

/**
 * Form for adding an address when no extra_content is given, or for editing the one passed in.
 */
public class AddressDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final int MAP_REQUEST_CODE = 9877;
    private LinearLayout addressLy;
    private EditText phoneEt;
    private EditText detailEt;
    private EditText consigneeEt;
    private TextView addressTv;
    private Button saveBtn;
    private SwitchButton switchButton;
    private ConsigneeAddressDto addressDto;
    private String areaId;
    private String addressId;
    private String lngLatString;
    private int type;

    public AddressDetailActivity() {
        super(R.layout.activity_edit_address);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        // Whether this extra is present decides add versus edit for the whole screen, including
        // which request the save sends.
        addressDto = (ConsigneeAddressDto) getIntent().getSerializableExtra("extra_content");
        if (addressDto == null) {
            toolbar.setTitle("新增收货地址");
        } else {
            toolbar.setTitle("编辑收货地址");
        }
        // Forwarded to the map picker so it also knows whether an address is being chosen for an
        // order.
        type = getIntent().getIntExtra("extra_type", AddressActivity.PERSON_IN_TYPE);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        addressLy = (LinearLayout) findViewById(R.id.addressLy);
        phoneEt = (EditText) findViewById(R.id.phoneEt);
        detailEt = (EditText) findViewById(R.id.detailEt);
        addressTv = (TextView) findViewById(R.id.addressTv);
        consigneeEt = (EditText) findViewById(R.id.consigneeEt);
        saveBtn = (Button) findViewById(R.id.saveBtn);
        switchButton = (SwitchButton) findViewById(R.id.switchBtn);
        addressLy.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        if (addressDto != null) {
            phoneEt.setText(addressDto.telephone);
            consigneeEt.setText(addressDto.contact);
            addressTv.setText(addressDto.address);
            detailEt.setText(addressDto.ainfo);
            switchButton.setChecked("1".equals(addressDto.is_default));
            addressId = addressDto.address_id;
            areaId = addressDto.area_id;
            // Same "[lng,lat]" text that is sent on save. A point with lng 117.2 and lat 31.8
            // gives "[117.2,31.8]".
            lngLatString = "[" + addressDto.point.lng + "," + addressDto.point.lat + "]";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MAP_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A map pick replaces area id, coordinates and area name together. When adding,
                // areaId and lngLatString stay null until this happens.
                areaId = data.getStringExtra("extra_id");
                lngLatString = data.getStringExtra("extra_content");
                String areaName = data.getStringExtra("areaName");
                addressTv.setText(areaName);
            }
        }
    }

    /**
     * The area picker's last level comes back here (CLEAR_TOP with SINGLE_TOP) with the area id
     * and the joined area name.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        areaId = intent.getStringExtra("extra_id");
        addressTv.setText(intent.getStringExtra("areaName"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addressLy:
                Intent intent = new Intent(this, MapActivity.class);
                intent.putExtra("extra_type", type);
                startActivityForResult(intent, MAP_REQUEST_CODE);
                break;
            case R.id.saveBtn:
                // Checks run in this order and stop at the first failure, so only one message
                // shows. Values are trimmed, and the same trimmed text is sent.
                if (TextUtils.isEmpty(consigneeEt.getText().toString().trim())) {
                    Snackbar.make(getView(), "收货人不能为空", Snackbar.LENGTH_LONG).show();
                } else if (!RegularExpressionUtil.isCellphone(phoneEt.getText().toString().trim())) {
                    Snackbar.make(getView(), getResources().getString(R.string.phone_auth_fail), Snackbar.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(addressTv.getText().toString().trim())) {
                    Snackbar.make(getView(), "请设置所在地区", Snackbar.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(detailEt.getText().toString().trim())) {
                    Snackbar.make(getView(), "详细地址不能为空", Snackbar.LENGTH_LONG).show();
                } else {
                    String isDefault;
                    // The switch maps to the server's string flag, "1" for default and "0"
                    // otherwise.
                    if (switchButton.isChecked()) {
                        isDefault = "1";
                    } else {
                        isDefault = "0";
                    }
                    if (addressDto == null) {
                        HttpClient.getInstance().addAddressRequest(JinLeBao.getInstance().getToken(), lngLatString, areaId,
                                addressTv.getText().toString().trim(), detailEt.getText().toString().trim(), consigneeEt.getText().toString().trim(),
                                phoneEt.getText().toString().trim(), isDefault, this, true, new HttpClient.ResponseListener() {
                                    @Override
                                    public void onResponse(Bean response) {
                                        // The list screen reloads on RESULT_OK. On error the form
                                        // stays open with the input kept.
                                        setResult(RESULT_OK);
                                        finish();
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError response) {

                                    }
                                });
                    } else {
                        HttpClient.getInstance().updateAddressRequest(addressId, JinLeBao.getInstance().getToken(), lngLatString, areaId,
                                addressTv.getText().toString().trim(), detailEt.getText().toString().trim(), consigneeEt.getText().toString().trim(),
                                phoneEt.getText().toString().trim(), isDefault, this, true, new HttpClient.ResponseListener() {
                                    @Override
                                    public void onResponse(Bean response) {
                                        setResult(RESULT_OK);
                                        finish();
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError response) {

                                    }
                                });
                    }
                }
                break;
        }
    }
}

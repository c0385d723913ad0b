package com.renvomex.jinlebao.ui.mine.address;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.MainActivity;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.ConsigneeAddressDto;
import com.renvomex.jinlebao.model.dto.FenceDto;
import com.renvomex.jinlebao.model.dto.PointDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.util.CommonUtil;
import com.renvomex.jinlebao.util.PointUtil;

import java.util.ArrayList;
import java.util.List;

public class AddressActivity extends BaseActivity implements View.OnClickListener {

    public static final int PERSON_IN_TYPE = 0;
    public static final int ORDER_IN_TYPE = 1;
    private BaseAdapter adapter;
    private ListView addressLv;
    private Button addressBtn;
    private FenceDto fenceDto;
    private int type;
    private final int requestAddAddressCode = 1802;
    private final int requestEditAddressCode = 1801;

    public AddressActivity() {
        super(R.layout.activity_address);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        toolbar.setTitle("收货地址");
        // A missing extra gives the management mode. Only ORDER_IN_TYPE enables the fence check
        // and returns a result.
        type = getIntent().getIntExtra("extra_type", PERSON_IN_TYPE);
        // Read once per screen. In order mode the list is never attached while this is null (see
        // getAddressList), so getView can read fenceDto.points without a check.
        fenceDto = CommonUtil.getFenceAccordingStore();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        initNoDataView();
        // Kept hidden until the first response decides between list, empty view and error view.
        noDataView.setVisibility(View.GONE);
        addressLv = (ListView) findViewById(R.id.addressLv);
        addressBtn = (Button) findViewById(R.id.addAddressBtn);
        addressBtn.setOnClickListener(this);
        // Reads the list field on every call, so a list replaced by a later response is picked up
        // after notify or setAdapter.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return list == null ? 0 : list.size();
            }

            @Override
            public Object getItem(int i) {
                return list.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                if (view == null) {
                    // Recycled rows are reused. Every mode sets both text colours and the default
                    // tag's visibility, so nothing carries over from the previous item.
                    view = getLayoutInflater().inflate(R.layout.activity_address_item, null);
                }
                final ConsigneeAddressDto dto = (ConsigneeAddressDto) getItem(position);
                TextView nameTv = ViewHolder.get(view, R.id.nameTv);
                TextView addressTv = ViewHolder.get(view, R.id.addressTv);
                TextView defaultTv = ViewHolder.get(view, R.id.defaultTv);
                TextView editTv = ViewHolder.get(view, R.id.editTv);
                nameTv.setText(dto.contact + "    " + dto.telephone);
                addressTv.setText("收货地址：" + dto.address + dto.ainfo);
                // is_default is a string flag, and only "1" shows the default tag.
                if ("1".equals(dto.is_default)) {
                    defaultTv.setVisibility(View.VISIBLE);
                } else {
                    defaultTv.setVisibility(View.GONE);
                }
                editTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(AddressActivity.this, AddressDetailActivity.class);
                        intent.putExtra("extra_content", list.get(position));
                        if (AddressActivity.this.type == ORDER_IN_TYPE) {
                            intent.putExtra("extra_type", ORDER_IN_TYPE);
                        }
                        startActivityForResult(intent, requestEditAddressCode);
                    }
                });
                // When choosing for an order, only addresses inside the store's fence are selectable
                if (type == ORDER_IN_TYPE) {
                    // The polygon is rebuilt for every row from the fence points, in fence order.
                    // LatLng takes latitude first.
                    List<LatLng> lngList = new ArrayList<>();
                    for (PointDto tempDto : fenceDto.points) {
                        LatLng tempLatLng = new LatLng(tempDto.lat, tempDto.lng);
                        lngList.add(tempLatLng);
                    }
                    LatLng latLng = new LatLng(dto.point.lat, dto.point.lng);
                    boolean isInFence = PointUtil.PtInPolygon(latLng, lngList);
                    // Inside the fence the row shows normal colours and a tap returns it as the
                    // pick. Outside, it is greyed and a tap only explains why.
                    if (isInFence) {
                        nameTv.setTextColor(getResources().getColor(R.color.t333333));
                        addressTv.setTextColor(getResources().getColor(R.color.t333333));
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                backAction(position);
                            }
                        });
                    } else {
                        nameTv.setTextColor(getResources().getColor(R.color.td0d2d3));
                        addressTv.setTextColor(getResources().getColor(R.color.td0d2d3));
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(AddressActivity.this);
                                builder.setMessage("使用该地址下单，请在\"首页\"定位到该地址");
                                builder.setTitle("超出门店范围");
                                builder.setPositiveButton("回首页选址", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction("com.location.apis.geofencedemo.broadcast");
                                        // Receivers of this action get the address point under
                                        // extra_content and its text under extra_id.
                                        intent.putExtra("extra_content", list.get(position).point);
                                        intent.putExtra("extra_id", list.get(position).address);
                                        sendBroadcast(intent);
                                        Intent intent1 = new Intent(AddressActivity.this, MainActivity.class);
                                        intent1.putExtra("extra_type", 111);
                                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent1.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                        startActivity(intent1);
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                // The dialog can only be closed through its two buttons.
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            }
                        });
                    }
                } else {
                    nameTv.setTextColor(getResources().getColor(R.color.t333333));
                    addressTv.setTextColor(getResources().getColor(R.color.t333333));
                }
                return view;
            }
        };
        registerForContextMenu(addressLv);
        getAddressList();
    }

    /**
     * position -1 means leaving without picking a row (back key or toolbar home). In order mode
     * the result is always RESULT_OK. extra_content is present only when a row was picked, and
     * isHasAddress=false is added only when leaving with no default address in the list. In the
     * other mode the screen just finishes.
     */
    private void backAction(int position) {
        if (type == ORDER_IN_TYPE) {
            Intent intent = new Intent();
            if (position != -1) {
                intent.putExtra("extra_content", list.get(position));
            }
            boolean isHasAddress = false;
            // list can be null after a response without address_list.
            if (list != null) {
                for (ConsigneeAddressDto dto : list) {
                    if (CommonUtil.judgeAddressIsDefault(dto)) {
                        isHasAddress = true;
                    }
                }
            }
            if (!isHasAddress && position == -1) {
                intent.putExtra("isHasAddress", false);
            }
            setResult(RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }

    private List<ConsigneeAddressDto> list = new ArrayList<>();

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        backAction(-1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backAction(-1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getAddressList() {
        HttpClient.getInstance().getAddressList(JinLeBao.getInstance().getToken(), this, true,
                new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        // May be null when the response has no address_list; the next check and
                        // getCount treat that like an empty list.
                        list = response.getData().address_list;
                        if (list != null && list.size() > 0) {
                            if (type == ORDER_IN_TYPE) {
                                // The fence test cannot run without fence data, so the addresses
                                // are withheld and an error view is shown instead.
                                if (fenceDto == null) {
                                    noDataView.setVisibility(View.VISIBLE);
                                    showNoDataView("围栏数据获取失败",
                                            R.mipmap.map);
                                } else {
                                    noDataView.setVisibility(View.GONE);
                                    addressLv.setAdapter(adapter);
                                }
                            } else {
                                noDataView.setVisibility(View.GONE);
                                addressLv.setAdapter(adapter);
                            }
                        } else {
                            noDataView.setVisibility(View.VISIBLE);
                            showNoDataView("赶紧填写收货地址",
                                    R.mipmap.map);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError response) {
                        // Network or server failure replaces the screen with the no-network view.
                        showNoNetView();
                    }
                });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.menu_address_list, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final ConsigneeAddressDto dto = list.get(info.position);
        switch (item.getItemId()) {
            //设为默认地址
            case R.id.default_address:
                // The update call takes the full record, so every field is resent unchanged except
                // the default flag "1". The point goes as "[lng,lat]", longitude first.
                HttpClient.getInstance().updateAddressRequest(dto.address_id, JinLeBao.getInstance().getToken(),
                        "[" + dto.point.lng + "," + dto.point.lat + "]", dto.area_id, dto.address, dto.ainfo, dto.contact,
                        dto.telephone, "1", this, true, new HttpClient.ResponseListener() {
                            @Override
                            public void onResponse(Bean response) {
                                // On success the local copy is changed so only this entry carries
                                // "1", and the rows redraw without a refetch. On error nothing
                                // changes.
                                for (ConsigneeAddressDto temp : list) {
                                    temp.is_default = "0";
                                }
                                dto.is_default = "1";
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onErrorResponse(VolleyError response) {

                            }
                        });
                return true;
            case R.id.delete_address:
                HttpClient.getInstance().deleteAddressRequest(dto.address_id, JinLeBao.getInstance().getToken(), this, true,
                        new HttpClient.ResponseListener() {
                            @Override
                            public void onResponse(Bean response) {
                                // Removed by reference, so the row disappears without a reload.
                                list.remove(dto);
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onErrorResponse(VolleyError response) {

                            }
                        });
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addAddressBtn:
                Intent intent = new Intent(this, AddressDetailActivity.class);
                if (type == ORDER_IN_TYPE) {
                    intent.putExtra("extra_type", ORDER_IN_TYPE);
                }
                startActivityForResult(intent, requestAddAddressCode);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK from a started screen reloads the whole list, whatever the request code,
        // so added and edited entries both appear.
        if (resultCode == RESULT_OK) {
            getAddressList();
        }
    }
}

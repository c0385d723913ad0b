package com.renvomex.jinlebao.ui.mine.address;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.AreaDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;

import java.io.Serializable;
import java.util.List;

/**
 * One level of a cascading area picker. Each level starts a new instance of itself with the child
 * areas.
 */
public class ChooseAreaActivity extends BaseActivity {

    public static final int AREA_TYPE_PROVINCE = 0;
    public static final int AREA_TYPE_CITY = 1;
    public static final int AREA_TYPE_STREET = 2;
    public static final int AREA_TYPE_DISTINCT = 3;
    private List<AreaDto> areaDtoList;
    private ListView areaLv;
    private BaseAdapter adapter;
    private int type;
    /**
     * areaString builds up the chosen names; lastAreaString keeps the value on entry so it can be
     * restored.
     */
    private String areaString = "";
    private String lastAreaString = "";

    public ChooseAreaActivity() {
        super(R.layout.activity_choose_area);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        areaDtoList = (List<AreaDto>) getIntent().getSerializableExtra("extra_content");
        type = getIntent().getIntExtra("extra_type", AREA_TYPE_PROVINCE);
        areaString = getIntent().getStringExtra("areaName");
        lastAreaString = areaString;
        toolbar.setTitle("选择地区");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        areaLv = (ListView) findViewById(R.id.areaLv);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return areaDtoList.size();
            }

            @Override
            public Object getItem(int i) {
                return areaDtoList.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.activity_choose_area_item, null);
                }
                AreaDto dto = (AreaDto) getItem(position);
                TextView contentTv = ViewHolder.get(view, R.id.contentTv);
                contentTv.setText(dto.area_name);
                return view;
            }
        };
        areaLv.setAdapter(adapter);
        areaLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // Names are joined without a separator, e.g. "A" then "B" gives "AB". areaName may
                // be null on the first level, which isEmpty covers.
                if (TextUtils.isEmpty(areaString)) {
                    areaString = areaDtoList.get(position).area_name;
                } else {
                    areaString = areaString + areaDtoList.get(position).area_name;
                }
                final Intent intent = new Intent(ChooseAreaActivity.this, ChooseAreaActivity.class);
                // Each pick opens the next level: province, city, street, then district.
                switch (type) {
                    case AREA_TYPE_PROVINCE:
                        intent.putExtra("extra_type", AREA_TYPE_CITY);
                        break;
                    case AREA_TYPE_CITY:
                        intent.putExtra("extra_type", AREA_TYPE_STREET);
                        break;
                    case AREA_TYPE_STREET:
                        intent.putExtra("extra_type", AREA_TYPE_DISTINCT);
                        break;
                    case AREA_TYPE_DISTINCT:
                        // Last level. CLEAR_TOP with SINGLE_TOP brings back an existing
                        // AddressDetailActivity in the task, closes the pickers above it and
                        // delivers this intent as a new intent rather than as an activity result.
                        Intent backIntent = new Intent(ChooseAreaActivity.this, AddressDetailActivity.class);
                        backIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        backIntent.putExtra("extra_id", areaDtoList.get(position).area_id);
                        backIntent.putExtra("areaName", areaString);
                        startActivity(backIntent);
                        return;
                }
                // The next level opens only after its child areas arrive. On failure nothing
                // opens and this level's pick is undone.
                HttpClient.getInstance().getAreaRequest(areaDtoList.get(position).area_id, ChooseAreaActivity.this,
                        true, new HttpClient.ResponseListener() {
                            @Override
                            public void onResponse(Bean response) {
                                intent.putExtra("extra_content", (Serializable) response.getData().areas);
                                intent.putExtra("areaName", areaString);
                                startActivity(intent);
                            }

                            @Override
                            public void onErrorResponse(VolleyError response) {
                                areaString = lastAreaString;
                            }
                        });
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from a deeper level undoes this level's pick, so the next tap appends to the
        // name this screen started with.
        areaString = lastAreaString;
    }
}

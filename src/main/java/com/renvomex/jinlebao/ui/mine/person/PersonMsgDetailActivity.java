/*
 * Edits either the user's nickname or gender, chosen by the extra_type extra, and saves it with
 * repairPerMsgRequest. For a nickname it shows a prefilled text field; for gender it shows a
 * three-row list whose single checked row tracks the current choice. On save the input is checked
 * and sent with the session token, and only after a successful response is it written back into
 * JinLeBao's current user, after which the activity finishes so the caller's onResume shows the
 * new value.
 */
package com.renvomex.jinlebao.ui.mine.person;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.GenderDto;
import com.renvomex.jinlebao.model.dto.UserDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 昵称性别详情
 */

public class PersonMsgDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Values of the extra_type extra; any value other than REPAIR_NICK_TYPE gets the gender
     * editor.
     */
    public static int REPAIR_NICK_TYPE = 0;
    public static int REPAIR_GENDER = 1;
    private int type;
    private Button saveBtn;
    private EditText nameEt;
    private ListView genderLv;
    private BaseAdapter adapter;
    /**
     * Gender rows with ids "1", "2" and "0", built in initView only in gender mode and kept with
     * exactly one row marked isChoose.
     */
    private List<GenderDto> genderDtoList = new ArrayList<>();
    private String name;

    public PersonMsgDetailActivity() {
        super(R.layout.activity_person_detail);
    }

    @Override
    protected void getData(Bundle savedInstanceState) {
        // A missing extra_type falls back to nickname mode.
        type = getIntent().getIntExtra("extra_type", REPAIR_NICK_TYPE);
        name = getIntent().getStringExtra("extra_content");
        // In nickname mode the title is the current name passed in extra_content.
        if (judgeActivityTypeIsRepairNick())
            toolbar.setTitle(name);
        else toolbar.setTitle("性别");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        saveBtn = (Button) findViewById(R.id.saveBtn);
        nameEt = (EditText) findViewById(R.id.nameEt);
        genderLv = (ListView) findViewById(R.id.genderLv);

        if (judgeActivityTypeIsRepairNick()) {

            genderLv.setVisibility(View.GONE);
            nameEt.setText(name);
        } else {

            nameEt.setVisibility(View.GONE);
            // gender is null while the user has not set it yet
            Integer gender = JinLeBao.getInstance().getCurrentUser().gender;
            // The row for the stored gender starts checked: 1 checks the first row, 2 the second,
            // and null or any other value checks the third row, whose id is "0".
            if (gender != null && gender == 1) {
                genderDtoList.add(new GenderDto("男", "1", true));
                genderDtoList.add(new GenderDto("女", "2", false));
                genderDtoList.add(new GenderDto("保密", "0", false));
            } else if (gender != null && gender == 2) {
                genderDtoList.add(new GenderDto("男", "1", false));
                genderDtoList.add(new GenderDto("女", "2", true));
                genderDtoList.add(new GenderDto("保密", "0", false));
            } else {
                genderDtoList.add(new GenderDto("男", "1", false));
                genderDtoList.add(new GenderDto("女", "2", false));
                genderDtoList.add(new GenderDto("保密", "0", true));
            }
            adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return genderDtoList.size();
                }

                @Override
                public Object getItem(int position) {
                    return genderDtoList.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Rows are recycled through convertView, so each call must fully reset the
                    // text and the drawable.
                    if (convertView == null)
                        convertView = getLayoutInflater().inflate(R.layout.activity_person_detail_item, null);

                    GenderDto genderDto = (GenderDto) getItem(position);

                    TextView contentTv = ViewHolder.get(convertView, R.id.contentTv);
                    // Unchosen rows clear the right drawable explicitly, otherwise a view recycled
                    // from the checked row would still show the mark.
                    if (!genderDto.isChoose)
                        contentTv.setCompoundDrawables(null, null, null, null);
                    else {
                        Drawable drawable = getResources().getDrawable(R.mipmap.selected);
                        // setCompoundDrawables draws with the drawable's own bounds, so they are
                        // set to its minimum size first; without this the check mark would have
                        // zero size.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        contentTv.setCompoundDrawables(null, null, drawable, null);
                    }
                    contentTv.setText(genderDto.name);
                    return convertView;
                }
            };
            genderLv.setAdapter(adapter);
            genderLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping the row already checked is ignored; otherwise every row is cleared
                    // before the tapped one is set, keeping a single choice, and the list is
                    // redrawn.
                    if (!genderDtoList.get(position).isChoose) {
                        for (GenderDto genderDto : genderDtoList)
                            genderDto.isChoose = false;
                        genderDtoList.get(position).isChoose = true;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        saveBtn.setOnClickListener(this);
    }

    private boolean judgeActivityTypeIsRepairNick() {
        return type == REPAIR_NICK_TYPE;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveBtn:
                final Map<String, String> param = new HashMap<>();
                param.put("token", JinLeBao.getInstance().getToken());
                if (judgeActivityTypeIsRepairNick()) {
                    // Both checks use the trimmed text: "  " counts as empty, and a name of 23
                    // characters after trimming is rejected while 22 passes, with length counted
                    // in UTF-16 chars.
                    if (TextUtils.isEmpty(nameEt.getText().toString().trim())) {
                        Snackbar.make(getView(), "昵称不能为空", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    if (nameEt.getText().toString().trim().length() > 22) {
                        Snackbar.make(getView(), "昵称不能超过22个字符", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    // The trimmed name is what gets sent.
                    param.put("name", nameEt.getText().toString().trim());
                } else {
                    GenderDto chooseGenderDto = null;
                    for (GenderDto genderDto : genderDtoList) {
                        if (genderDto.isChoose)
                            chooseGenderDto = genderDto;
                    }
                    if (chooseGenderDto == null) {
                        Snackbar.make(getView(), "请选择性别", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    // The row's id string is sent, e.g. "2" for the second row.
                    param.put("gender", chooseGenderDto.id);
                }
                HttpClient.getInstance().repairPerMsgRequest(param, this, true, new HttpClient.ResponseListener() {
                    @Override
                    public void onResponse(Bean response) {
                        // The type decides which field changed, and the local user is updated only
                        // on success.
                        if (judgeActivityTypeIsRepairNick()) {
                            UserDto userDto = JinLeBao.getInstance().getCurrentUser();
                            // The text is read from the field again here, trimmed the same way as
                            // the value sent.
                            userDto.name = nameEt.getText().toString().trim();
                            JinLeBao.getInstance().setUser(userDto);
                        } else {
                            UserDto userDto = JinLeBao.getInstance().getCurrentUser();
                            // The id string sent is parsed back to an Integer, so choosing the
                            // third row stores 0 rather than null.
                            userDto.gender = Integer.valueOf(param.get("gender"));
                            JinLeBao.getInstance().setUser(userDto);
                        }
                        // Finishing returns to the screen that opened this one.
                        finish();
                    }

                    @Override
                    public void onErrorResponse(VolleyError response) {

                    }
                });
                break;
        }
    }
}

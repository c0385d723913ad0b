/*
 * A bottom dialog for choosing one value of each attribute of a goods item, showing its image, its
 * price and a summary of the choice. The attribute and value objects are shared state: selection
 * and disabled flags are written on them in place and read by the tag views, the summary, the
 * search and the submit check. The constructor preselects the values the goods item already has. A
 * tap selects a value and sends every selected pair to the server, then either loads the matched
 * goods item, updates which values are disabled, or undoes the tap. Submit hands mGoodDto to the
 * listener once each attribute has a selection.
 */
package com.renvomex.jinlebao.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.GoodDto;
import com.renvomex.jinlebao.model.dto.NormAttDto;
import com.renvomex.jinlebao.model.dto.NormDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.adapter.BaseListAdapter;
import com.renvomex.jinlebao.ui.adapter.ViewHolder;
import com.renvomex.jinlebao.util.CommonUtil;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.List;

public class GoodDetailNormDialog extends Dialog {

    private Activity context;
    private List<NormDto> normDtoList;
    private ListView normLv;
    private Button submitBtn;
    private TextView priceTv;
    private TextView normTv;
    private ImageView goodIv;
    private BaseListAdapter<NormDto> adapter;
    /**
     * Product id sent with every value search; only the constructor sets it.
     */
    private String mProductId;
    /**
     * Latest goods id: the opened item's, then any id a search returns, used to fetch that item's
     * details.
     */
    private String goodId;
    private GoodDto mGoodDto;

    public GoodDetailNormDialog(Activity context, List<NormDto> list, GoodDto goodDto, OnCustomListener onCustomListener) {
        super(context, R.style.ActionSheetDialogStyle);
        // goodDto must be non-null; its product_id, goods_id, pics and attrs are all read during
        // construction.
        mProductId = goodDto.product_id;
        goodId = goodDto.goods_id;
        // The product whose values are preselected below, until a tap resolves another.
        mGoodDto = goodDto;
        this.context = context;

        setContentView(R.layout.dialog_good_detail_norm);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Must run before the adapter is built, since the rows read isSelected; the list is marked
        // in place and the same object returned, so the caller's value objects change too.
        this.normDtoList = initNormListAccordingGoodAndNormList(goodDto, list);
        normLv = findViewById(R.id.dialog_good_detail_norm_lv);
        submitBtn = findViewById(R.id.dialog_good_detail_norm_submit_btn);
        priceTv = findViewById(R.id.dialog_good_detail_norm_price_tv);
        normTv = findViewById(R.id.dialog_good_detail_norm_norm_tv);
        goodIv = findViewById(R.id.dialog_good_detail_norm_good_iv);

        // With no pictures the path stays empty and only the host prefix is passed to
        // displayImage, with default_list as the placeholder argument.
        String goodUrl = "";
        if (goodDto.pics != null && goodDto.pics.size() != 0) {
            goodUrl = goodDto.pics.get(0);
        }
        JinLeBao.getInstance().displayImage("http://img2.shop.example/" + goodUrl, goodIv, R.mipmap.default_list);
        priceTv.setText("￥" + CommonUtil.getSalePrice(goodDto));
        normTv.setText(getNormStringFromNormList(normDtoList));
        adapter = new BaseListAdapter<NormDto>(normDtoList, context) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Rows are recycled, but the label, tag adapter and click listener below are set
                // again on each bind, so a reused row shows this position's attribute.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.dialog_good_detail_norm_lv_item, null);
                }
                final NormDto normDto = getItem(position);
                final TagFlowLayout flowLayout = ViewHolder.get(convertView, R.id.dialog_good_detail_norm_flow);
                TextView normNameTv = ViewHolder.get(convertView, R.id.dialog_good_detail_norm_tv);
                normNameTv.setText(normDto.attr_name);
                final TagAdapter<NormAttDto> tagAdapter = new TagAdapter<NormAttDto>(normDto.vals) {
                    @Override
                    public View getView(FlowLayout parent, int position, NormAttDto normAttDto) {
                        String name = normAttDto.val_name;
                        TextView textView = (TextView) getLayoutInflater().inflate(R.layout.dialog_good_detail_norm_flow_item, null);
                        textView.setText(name);
                        // Selection takes priority over the disabled flag for the look; a disabled
                        // value gets the t999999 text color, any other unselected value t333333.
                        if(normAttDto.isSelected) {
                            textView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.teb2d5a_radius5_shape));
                            textView.setTextColor(mContext.getResources().getColor(R.color.white));
                        } else if ("1".equals(normAttDto.disabled)) {
                            textView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tf0f0f0_radius5_shape));
                            textView.setTextColor(mContext.getResources().getColor(R.color.t999999));
                        } else {
                            textView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.tf0f0f0_radius5_shape));
                            textView.setTextColor(mContext.getResources().getColor(R.color.t333333));
                        }
                        textView.setSelected(normAttDto.isSelected);
                        return textView;
                    }
                };
                flowLayout.setAdapter(tagAdapter);
                //标签的点击事件
                flowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                    @Override
                    public boolean onTagClick(View view, int position, FlowLayout parent) {
                        //不接受无效点击item
                        Log.v(JinLeBao.APP_TAG, "!!!+ONTAG");
                        // A tap on a disabled or already selected value changes nothing; every
                        // path of this handler returns true.
                        if ("1".equals(normDto.vals.get(position).disabled) || normDto.vals.get(position).isSelected) {
                            return true;
                        } else {
                            // Single choice per attribute: clear the whole row, then mark the
                            // tapped value. The value selected before is kept for a refused tap.
                            NormAttDto before = null;
                            for (NormAttDto normAttDto : normDto.vals) {
                                if (normAttDto.isSelected) {
                                    before = normAttDto;
                                }
                                normAttDto.isSelected = false;
                            }
                            final NormAttDto selectedBefore = before;
                            normDto.vals.get(position).isSelected = true;
                            // The summary and this row are redrawn at once, before the server
                            // answers, and undoTap reverts both if the answer refuses the value.
                            normTv.setText(getNormStringFromNormList(normDtoList));
                            tagAdapter.notifyDataChanged();

                            //需要搜索剩下的可用规格
                            String vals = "";
                            // Joins every selected pair in list order as [attr_id,val_id]:
                            // attribute 10 with value 3 and attribute 20 with value 7 give
                            // "[[10,3]", then ",[20,7]", then the closing bracket, so
                            // "[[10,3],[20,7]]".
                            for (NormDto selectedNormDto : normDtoList) {
                                for (NormAttDto normAttDto : selectedNormDto.vals) {
                                    if (normAttDto.isSelected) {
                                        if (TextUtils.isEmpty(vals)) {
                                            vals += "[[" + selectedNormDto.attr_id + "," + normAttDto.val_id + "]";
                                        } else {
                                            vals += ",[" + selectedNormDto.attr_id + "," + normAttDto.val_id + "]";
                                        }
                                    }
                                }

                            }
                            // Closes the outer bracket only when a pair opened it.
                            if (!TextUtils.isEmpty(vals)) {
                                vals += "]";
                            }
                            Log.v(JinLeBao.APP_TAG, vals);

                            // One loading dialog covers the search and, when a goods id comes
                            // back, the detail fetch as well; each ending path dismisses it.
                            final LoadingDialog loadingDialog = new LoadingDialog(context);
                            loadingDialog.setTitle("加载中");
                            loadingDialog.show();
                            // The attribute count goes as a string beside the selected pairs; the
                            // callbacks capture position, normDto and selectedBefore so they can
                            // undo this exact tap.
                            HttpClient.getInstance().searchGoodsNormRequest(mProductId, normDtoList.size() + "", vals, context, true, new HttpClient.ResponseListener() {
                                @Override
                                public void onResponse(Bean response) {
                                    // A resolved goods id takes precedence, and can_use is then
                                    // ignored. With neither, the tap is undone.
                                    if (!TextUtils.isEmpty(response.data.goods) || response.data.can_use == null || response.data.can_use.size() == 0) {
                                        if (TextUtils.isEmpty(response.data.goods)) {
                                            //取消当前选中的规格
                                            loadingDialog.dismiss();
                                            Toast.makeText(context, "该规格暂时无法选择，请重新选择", Toast.LENGTH_SHORT).show();
                                            undoTap(normDto.vals.get(position), selectedBefore);
                                        } else {
                                            //加载匹配到的商品详情
                                            goodId = response.data.goods;
                                            // The loading dialog stays shown across this second
                                            // request and is dismissed in its callbacks.
                                            HttpClient.getInstance().getGoodDetail(JinLeBao.getInstance().getToken(), goodId, context, false, new HttpClient.ResponseListener() {
                                                @Override
                                                public void onResponse(Bean response) {
                                                    loadingDialog.dismiss();
                                                    // Becomes the product that submit passes on;
                                                    // normDtoList keeps its flags, so the summary is
                                                    // only re-read.
                                                    mGoodDto = response.data.goods_info;
                                                    String goodUrl = "";
                                                    if (mGoodDto.pics != null && mGoodDto.pics.size() != 0) {
                                                        goodUrl = mGoodDto.pics.get(0);
                                                    }
                                                    JinLeBao.getInstance().displayImage("http://img2.shop.example/" + goodUrl, goodIv, R.mipmap.default_list);
                                                    priceTv.setText("￥" + CommonUtil.getSalePrice(mGoodDto));
                                                    normTv.setText(getNormStringFromNormList(normDtoList));
                                                }

                                                @Override
                                                public void onErrorResponse(VolleyError response) {
                                                    loadingDialog.dismiss();
                                                    undoTap(normDto.vals.get(position), selectedBefore);
                                                }
                                            });
                                        }
                                        return;
                                    }
                                    loadingDialog.dismiss();
                                    // Each returned value copies its disabled flag onto every
                                    // value with the same val_id in any attribute; values it does
                                    // not name keep their old flag.
                                    List<NormAttDto> normAttDtoList = response.data.can_use;
                                    for (NormAttDto tempDto : normAttDtoList) {
                                        for (NormDto tempNormDto : normDtoList) {
                                            for (NormAttDto normAttDto : tempNormDto.vals) {
                                                if (tempDto.val_id.equals(normAttDto.val_id)) {
                                                    normAttDto.disabled = tempDto.disabled;
                                                }
                                            }
                                        }
                                    }
                                    // Every row, as the flags of any row may have changed.
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onErrorResponse(VolleyError response) {
                                    // Any failed search restores the previous choice of this row.
                                    loadingDialog.dismiss();
                                    undoTap(normDto.vals.get(position), selectedBefore);
                                }
                            });
                        }
                        return true;
                    }
                });
                return convertView;
            }
        };
        normLv.setAdapter(adapter);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting needs one selected value per attribute and a product: the one the
                // dialog was opened with, or the one a tap fetched.
                boolean isSelectAllNorm = true;
                // Stops at the first attribute with no selected value, and an empty attribute list
                // passes; with color chosen but size not, the toast shows and the listener is not
                // called.
                for (NormDto normDto : normDtoList) {
                    boolean isSelectOneNorm = false;
                    for (NormAttDto normAttDto : normDto.vals) {
                        if (normAttDto.isSelected) {
                            isSelectOneNorm = true;
                        }
                    }
                    if (!isSelectOneNorm) {
                        isSelectAllNorm = false;
                        break;
                    }
                }
                if (isSelectAllNorm && mGoodDto != null) {
                    onCustomListener.onCustomerListener(mGoodDto);
                } else {
                    Toast.makeText(context, "请先选择商品所有规格", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 更新规格列表
     */
    public void updateDialog(List<NormDto> normDtoList, GoodDto goodDto) {
        // Unlike the constructor, this does not preselect values from goodDto.attrs and leaves
        // mGoodDto, goodId and mProductId as they were, so later searches still use the first
        // product id and submit still passes the last resolved item.
        this.normDtoList = normDtoList;
        String goodUrl = "";
        if (goodDto.pics != null && goodDto.pics.size() != 0) {
            goodUrl = goodDto.pics.get(0);
        }
        JinLeBao.getInstance().displayImage("http://img2.shop.example/" + goodUrl, goodIv, R.mipmap.default_list);
        priceTv.setText("￥" + CommonUtil.getSalePrice(goodDto));
        normTv.setText(getNormStringFromNormList(normDtoList));
        // adapter.update receives the new list; tag clicks read normDtoList, which now points to
        // it as well.
        adapter.update(normDtoList);
    }

    /**
     * Takes a tap back: the tapped value loses its selection and the one selected before gets it
     * again, and the rows and the summary are redrawn.
     */
    private void undoTap(NormAttDto tapped, NormAttDto before) {
        tapped.isSelected = false;
        // before is null when the row had no selection before the tap, and the row then ends with
        // none.
        if (before != null) {
            before.isSelected = true;
        }
        normTv.setText(getNormStringFromNormList(normDtoList));
        adapter.notifyDataSetChanged();
    }

    /**
     * 根据商品信息的已拥有的attrs中的value，来初始化所有规格表,并默认选中
     */
    private List<NormDto> initNormListAccordingGoodAndNormList(GoodDto goodDto, List<NormDto> normDtoList) {
        // Marks each value whose val_id matches any of the goods item's attrs; it only sets flags,
        // so values already selected stay selected and a row can end with several or none.
        for (NormDto normDto : normDtoList) {
            for (NormAttDto normAttDto : normDto.vals) {
                for (NormAttDto goodAttDto : goodDto.attrs) {
                    if (normAttDto.val_id.equals(goodAttDto.val_id)) {
                        normAttDto.isSelected = true;
                        break;
                    }
                }
            }
        }
        return normDtoList;
    }

    private String getNormStringFromNormList(List<NormDto> normDtoList) {
        // Appends the name of the first selected value of each attribute after the prefix, with no
        // separator; attributes without one add nothing, so Red and XL give the prefix followed by
        // RedXL.
        String normString = "已选择：";
        for (NormDto normDto : normDtoList) {
            for (NormAttDto normAttDto : normDto.vals) {
                if (normAttDto.isSelected) {
                    normString += normAttDto.val_name;
                    break;
                }
            }
        }
        return normString;
    }

    /**
     * Called from submit with the chosen goods item, once every attribute has a selection and
     * mGoodDto is set.
     */
    public interface OnCustomListener {
        void onCustomerListener(GoodDto goodDto);
    }

}

/*
 * Shows a chat-style list of leave-request messages that arrive in the launching Intent as a
 * serialized list of string maps, together with a contact name and a photo file path. onCreate
 * reads those extras and fills the header. It then binds an anonymous BaseAdapter whose getView
 * inflates or reuses a row and hands it to resetItem. Tapping a row copies that row's map into
 * extras for LeaveDetailActivity. The adapter and the click listener both read the same list
 * field, and its keys match the ones MessageDetailRequest fills in.
 */
package com.lorretro.mfws.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.leave.LeaveDetailActivity;
import com.lorretro.mfws.util.MfwsApplication;
import com.lorretro.mfws.util.StringUtil;
import com.lorretro.mfws.util.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageDetailActivity extends BaseActivity {
    private ListView mListView;
    private TextView nameTextView;
    private LayoutInflater mInflater = null;
    private Context mContext;
    private Intent intent;
    /**
     * Replaced in onCreate by the Intent's "list" extra, which may be null if the caller left it
     * out; getCount treats null as zero rows, so no row can be tapped then.
     */
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    private ImageView imgBtnBack;
    private ImageView ivPhoto;
    /**
     * Id of the signed-in user from the application object; resetItem compares it with each row's
     * receiver_id to choose alignment, arrow and wording.
     */
    String user_id;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_message_detail);

        mInflater = LayoutInflater.from(this);
        mContext = this;
        user_id = MfwsApplication.getCustomApplication().getUserId_2();
        intent = getIntent();
        // Unchecked cast: the caller must put a Serializable List of Map<String, String> under
        // "list".
        list = (List<Map<String, String>>) intent.getSerializableExtra("list");
        String nameString = intent.getStringExtra("name");
        String path = intent.getStringExtra("path");
        // Yields null when the path is empty, the file is missing or it cannot be decoded, and the
        // launcher icon is shown instead.
        Bitmap bitmap = getBitmapByPath(path);
        ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
        if (bitmap != null) {
            ivPhoto.setImageBitmap(bitmap);
        } else {
            ivPhoto.setImageResource(R.drawable.ic_launcher);
        }

        imgBtnBack = (ImageView) findViewById(R.id.titlebar_left);
        imgBtnBack.setOnClickListener(baseBackListener);
        nameTextView = (TextView) findViewById(R.id.name_msg);
        mListView = (ListView) findViewById(R.id.message_list);
        nameTextView.setText(nameString);
        mListView.setAdapter(baseAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                // Positions map straight onto list indexes, because getItem returns
                // list.get(position) and no header rows are added.
                Map<String, String> leaveItem = list.get(position);
                Intent intent = new Intent();
                intent.putExtra("id", leaveItem.get("id"));//请假单主键
                intent.putExtra("checking_id", leaveItem.get("checking_id"));
                // The detail screen receives the "yyyy-MM-dd HH:mm" form of the times, not the
                // short month/day form shown in the list.
                intent.putExtra("start_time", leaveItem.get("start_time_detail"));//开始时间
                intent.putExtra("end_time", leaveItem.get("end_time_detail"));//结束时间
                intent.putExtra("create_date", leaveItem.get("create_date"));//申请时间
                intent.putExtra("description", leaveItem.get("description"));//请假事由
                intent.putExtra("user_name", leaveItem.get("user_name"));//请假人姓名
                intent.putExtra("checking_name", leaveItem.get("checking_name"));//审核人姓名
                intent.putExtra("type_name", leaveItem.get("type_name"));//假别
                intent.putExtra("state", leaveItem.get("state"));//审核状态 0待审核/1 已通过/2未通过（驳回）
                intent.putExtra("check_time", leaveItem.get("check_time"));//审核时间
                intent.putExtra("check_desc", leaveItem.get("check_desc"));//审核描述
                intent.setClass(mContext, LeaveDetailActivity.class);
                startActivity(intent);
            }
        });
        // Asks for the position just past the last row, so the list opens at its bottom rather
        // than its top.
        mListView.setSelection(list.size());
    }

    /**
     * Row count, items and ids all come straight from the list field, and every visual setting of
     * a row is done in resetItem.
     */
    private BaseAdapter baseAdapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view still carries the last row's colours, visibilities and images, which
            // is why resetItem sets every one of them again in both branches.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.message_detail_item, null);
            }
            resetItem(position, convertView);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, since the maps carry no numeric key.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }
    };

    /**
     * Fills one row from the map at position. Its style comes from msg_type and state, its side
     * from whether the current user is the receiver.
     */
    private void resetItem(int position, View convertView) {
        if (position != list.size()) {
            Map<String, String> leave = list.get(position);

            LinearLayout layout = (LinearLayout) ViewHolder.get(convertView, R.id.inner_content);
            LinearLayout datelayout = (LinearLayout) ViewHolder.get(convertView, R.id.leaveDateLayout);
            RelativeLayout contentlayout = (RelativeLayout) ViewHolder.get(convertView, R.id.contentlayout);
            TextView type = (TextView) ViewHolder.get(convertView, R.id.tvType);
            TextView tvTime = (TextView) ViewHolder.get(convertView, R.id.tvTime);
            TextView content = (TextView) ViewHolder.get(convertView, R.id.tvContent);
            TextView des = (TextView) ViewHolder.get(convertView, R.id.des);
            TextView status = (TextView) ViewHolder.get(convertView, R.id.tvStatus);
            ImageView right = (ImageView) ViewHolder.get(convertView, R.id.right_arraw);
            ImageView left = (ImageView) ViewHolder.get(convertView, R.id.left_arraw);
            ImageView tubiao = (ImageView) ViewHolder.get(convertView, R.id.tubiao);
            ImageView tip = (ImageView) ViewHolder.get(convertView, R.id.tip);
            View lineView = ViewHolder.get(convertView, R.id.lineView);
            type.setText(leave.get("type_name"));

            // Compared with user_id below: equal means the message was received, otherwise the
            // current user sent it.
            String receiver_id = leave.get("receiver_id");
            String msg_type = leave.get("msg_type");
            String state = leave.get("state");

            // msg_type "1" draws an application card with a date header, a divider and a status
            // label. Any other value draws a result card with an agree or reject icon and the
            // checker's remark in place of the description.
            if (msg_type.equals("1")) {
                content.setText(leave.get("start_time") + "-" + leave.get("end_time"));
                type.setTextColor(mContext.getResources().getColor(R.color.mfws_444444));
                des.setTextColor(mContext.getResources().getColor(R.color.mfws_999999));
                content.setTextColor(mContext.getResources().getColor(R.color.mfws_999999));

                tvTime.setText(leave.get("create_date"));
                datelayout.setVisibility(View.VISIBLE);

                contentlayout.setBackgroundResource(R.drawable.msg_app_selector);
                right.setImageResource(R.drawable.msg_app_right);
                left.setImageResource(R.drawable.msg_app_left);
                tubiao.setVisibility(View.GONE);
                status.setVisibility(View.VISIBLE);
                des.setText(leave.get("description"));
                lineView.setVisibility(View.VISIBLE);

                // Pending requests ("0") also show the tip marker. "1" reads as approved, and
                // every other state, such as "2", as rejected.
                if (leave.get("state").equals("0")) {
                    tip.setVisibility(View.VISIBLE);
                    status.setText("待审批");
                } else if (leave.get("state").equals("1")) {
                    tip.setVisibility(View.GONE);
                    status.setText("已通过");
                } else {
                    tip.setVisibility(View.GONE);
                    status.setText("未通过");
                }


            } else {

                // For example, type_name plus the two "MM月dd日" dates gives "<type> 05月01日-05月03日";
                // all text turns white over the coloured result background.
                content.setText(leave.get("type_name") + " " + leave.get("start_time") + "-" + leave.get("end_time"));
                type.setTextColor(mContext.getResources().getColor(R.color.mfws_FFFFFF));
                des.setTextColor(mContext.getResources().getColor(R.color.mfws_FFFFFF));
                content.setTextColor(mContext.getResources().getColor(R.color.mfws_FFFFFF));

                tubiao.setVisibility(View.VISIBLE);
                tip.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                des.setText(leave.get("check_desc"));
                // Only state "1" gets the agree icon and background; any other state uses the
                // reject styling.
                if (state.equals("1")) {
                    tubiao.setImageResource(R.drawable.msg_icon_agree);
                    contentlayout.setBackgroundResource(R.drawable.msg_agree_selector);
                    right.setImageResource(R.drawable.msg_right_agree);
                    left.setImageResource(R.drawable.msg_left_agree);
                    // When the row was not received by the current user, the current user is the
                    // one who decided, so the wording is second-person.
                    if (!user_id.equals(receiver_id)) {
                        type.setText("你同意了他的请假申请");
                    } else {

                        type.setText("请假申请通过");
                    }
                } else {
                    tubiao.setImageResource(R.drawable.close);
                    contentlayout.setBackgroundResource(R.drawable.msg_disagree_selector);
                    right.setImageResource(R.drawable.nopass_arraw);
                    left.setImageResource(R.drawable.nopass_arraw_left);
                    if (!user_id.equals(receiver_id)) {
                        type.setText("你未同意他的请假申请");

                    } else {
                        type.setText("请假申请未通过");

                    }
                }

                // Hidden here because a recycled view may still show them from a msg_type "1" row.
                lineView.setVisibility(View.GONE);
                datelayout.setVisibility(View.GONE);
            }


            // Received rows sit on the left with the left arrow; sent rows sit on the right with
            // the right arrow.
            if (user_id.equals(receiver_id)) {//收到的

                layout.setGravity(Gravity.LEFT);
                right.setVisibility(View.GONE);
                left.setVisibility(View.VISIBLE);

            } else {
                layout.setGravity(Gravity.RIGHT);
                left.setVisibility(View.GONE);
                right.setVisibility(View.VISIBLE);

            }

        }
    }

    /**
     * Returns null unless StringUtil reports the path as non-empty, the file exists and
     * BitmapFactory can decode it.
     */
    private Bitmap getBitmapByPath(String path) {
        Bitmap bitmap = null;
        if (!StringUtil.empty(path)) {
            File file = new File(path);
            if (file.exists()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // A sample size of 2 decodes at half width and half height, so an 800x600 image
                // becomes 400x300 with a quarter of the memory.
                opts.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(path, opts);

            }
        }
        return bitmap;
    }

}

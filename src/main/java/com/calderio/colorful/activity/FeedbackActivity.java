/*
 * Collects a feedback message, optional contact details, and up to one picture and one video, then
 * hands them to an email app through a system chooser. Pictures and videos are picked with
 * GetContent launchers. Their URIs are kept in photoUri and videoUri until removed or sent. A
 * remove button appears only after a pick succeeds, and tapping it resets the preview and clears
 * the stored URI so it is left out of the email.
 */
package com.calderio.colorful.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bumptech.glide.Glide;
import com.calderio.colorful.R;
import com.calderio.colorful.utils.ToastUtil;
import com.calderio.colorful.utils.Utils;

import java.util.ArrayList;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack;
    private EditText etQuestion;
    private EditText etContact;
    private TextView tvPictureRemove;
    private TextView tvVideoRemove;
    private TextView tvSubmit;
    private ImageView ivPictureAdd;
    private ImageView ivVideoAdd;
    private Uri photoUri;
    private Uri videoUri;

    private void initListener() {
        ivBack.setOnClickListener(this);
        tvPictureRemove.setOnClickListener(this);
        tvVideoRemove.setOnClickListener(this);
        ivPictureAdd.setOnClickListener(this);
        ivVideoAdd.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
    }

    private void initView() {
        ivBack = findViewById(R.id.id_iv_back);
        etQuestion = findViewById(R.id.id_et_question);
        etContact = findViewById(R.id.id_et_contact);
        tvPictureRemove = findViewById(R.id.id_tv_picture_remove);
        tvVideoRemove = findViewById(R.id.id_tv_video_remove);
        tvSubmit = findViewById(R.id.id_tv_submit);
        ivPictureAdd = findViewById(R.id.id_iv_picture_add);
        ivVideoAdd = findViewById(R.id.id_iv_video_add);
        LinearLayout lPicture = findViewById(R.id.ll_picture);
        LinearLayout lVideo = findViewById(R.id.ll_video);
        // Sizes are raw pixels. If both size checks pass, the second block runs later and its
        // values win.
        if (Utils.isSmallPhone()) {
            ViewGroup.LayoutParams layoutParams = ivPictureAdd.getLayoutParams();
            layoutParams.width = 20;
            layoutParams.height = 20;
            ivPictureAdd.setLayoutParams(layoutParams);
            // The picture's LayoutParams object is also given to the video view, so both views
            // share one instance and any later change to it affects both.
            ivVideoAdd.setLayoutParams(layoutParams);


            ViewGroup.LayoutParams layoutParams2 = lPicture.getLayoutParams();
            layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams2.height = 40;
            lPicture.setLayoutParams(layoutParams2);
            lVideo.setLayoutParams(layoutParams2);
        }
        // The threshold is compared with whatever Utils.getPhoneHeight reports. Heights at or
        // below it get larger 200 px pickers in 250 px rows.
        if (Utils.getPhoneHeight() <= 1776 ) {
            ViewGroup.LayoutParams layoutParams = ivPictureAdd.getLayoutParams();
            layoutParams.width = 200;
            layoutParams.height = 200;
            ivPictureAdd.setLayoutParams(layoutParams);
            ivVideoAdd.setLayoutParams(layoutParams);


            ViewGroup.LayoutParams layoutParams2 = lPicture.getLayoutParams();
            layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams2.height = 250;
            lPicture.setLayoutParams(layoutParams2);
            lVideo.setLayoutParams(layoutParams2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initView();
        initListener();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_iv_back) {
            onBackPressed();
        } else if (v.getId() == R.id.id_iv_picture_add) {
            showLocalPicture();
        } else if(v.getId() == R.id.id_iv_video_add) {
            showLocalVideo();
        } else if(v.getId() == R.id.id_tv_picture_remove) {
            // Clearing the URI is what removes the picture from the email; the icon and hidden
            // button only update the screen.
            ivPictureAdd.setImageResource(R.drawable.ic_add);
            tvPictureRemove.setVisibility(View.GONE);
            photoUri = null;
        } else if(v.getId() == R.id.id_tv_video_remove) {
            ivVideoAdd.setImageResource(R.drawable.ic_add);
            tvVideoRemove.setVisibility(View.GONE);
            videoUri = null;
        } else if(v.getId() == R.id.id_tv_submit) {
            send();
        }
    }

    private void send() {
        // Only the question is required; contact details and attachments may be empty.
        if(TextUtils.isEmpty(etQuestion.getText().toString())) {
            ToastUtil.showToast(this, getString(R.string.string_feedback_please_enter_feedback));
        } else {
            sendEmail();
        }
    }

    private void sendEmail() {
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        String[] emailReceiver = new String[]{"support@vendor.example"};
        String emailSubject = getString(R.string.string_feedback_title);
        String emailBody;
        // With question "Lamp flickers" and contact "x", the body becomes "Lamp flickers", two
        // line breaks, the contact label, then "x".
        if (TextUtils.isEmpty(etContact.getText().toString())) {
            emailBody = etQuestion.getText().toString();
        } else {
            emailBody = etQuestion.getText().toString() + "\n" + "\n" + getString(R.string.string_feedback_contact_information) + etContact.getText().toString();
        }
        // 设置邮件地址
        email.putExtra(Intent.EXTRA_EMAIL, emailReceiver);
        // 设置邮件标题
        email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        // 设置邮件的文本内容
        email.putExtra(Intent.EXTRA_TEXT, emailBody);
        // The picture comes before the video. The list may be empty, in which case the stream
        // extra carries no items.
        ArrayList<Uri> imageUris = new ArrayList<>();
        if (photoUri != null) {
            imageUris.add(this.photoUri);
        }
        if (videoUri != null) {
            imageUris.add(this.videoUri);
        }
        // 添加图片和视频
        email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        // 调用系统的邮件系统
        email.setType("application/octet-stream");
        startActivity(Intent.createChooser(email, getString(R.string.string_feedback_please_select_email_to_send_feedback)));
    }

    /**
     * Registered as a field initializer so registration happens while the activity is being
     * constructed, before it starts, which the Activity Result API requires.
     */
    private final ActivityResultLauncher<String> takePhoto = registerForActivityResult(new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri result) {
            // Handle the returned Uri
            if (result != null) {
                photoUri = result;
                // A null result, for example when the user backs out of the picker, leaves the
                // earlier picture and URI in place. A non-null result replaces them and shows the
                // remove button.
                Glide.with(FeedbackActivity.this).load(result).into(ivPictureAdd);
                tvPictureRemove.setVisibility(View.VISIBLE);
            }
        }
    });

    private final ActivityResultLauncher<String> takeVideo = registerForActivityResult(new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri result) {
            // Handle the returned Uri
            if (result != null) {
                videoUri = result;
                // Videos get a fixed icon instead of a loaded preview; the URI alone decides what
                // is attached.
                ivVideoAdd.setImageResource(R.drawable.ic_video);
                tvVideoRemove.setVisibility(View.VISIBLE);
            }
        }
    });

    private void showLocalPicture() {
        this.takePhoto.launch("image/*");
    }

    private void showLocalVideo() {
        this.takeVideo.launch("video/*");
    }
}

/*
 * Runs a shake-to-win red packet screen. initView asks the server whether the event has begun,
 * then sets canFindRed and shows a start message, a countdown of under a day, or the days left.
 * Once that answer arrives, the accelerometer is watched while the screen is resumed. A strong
 * shake plays a sound, swings the hand image, vibrates and requests a packet, and the result shows
 * a won or not-won panel over a background. canFindRed stays false while a request runs and while
 * a won panel is up, until a tap on the background closes it.
 */
package com.renvomex.jinlebao.ui.home.redpacket;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.renvomex.jinlebao.JinLeBao;
import com.renvomex.jinlebao.R;
import com.renvomex.jinlebao.model.Bean;
import com.renvomex.jinlebao.model.dto.RedPacketDto;
import com.renvomex.jinlebao.model.dto.RedTimeDto;
import com.renvomex.jinlebao.net.HttpClient;
import com.renvomex.jinlebao.ui.BaseActivity;
import com.renvomex.jinlebao.util.DensityUtil;

/**红包*/
public class FindRedPacketActivity extends BaseActivity implements SensorEventListener {

    private RelativeLayout findRedPacketLy, notFindRedPacketLy;
    private ImageButton closeBtn;
    private ImageView bgIv, handIv;
    private TextView timeTv, moneyTv, titleTv, notFindTitleTv;
    private SensorManager sensorManager;
    private Vibrator vibrator = null;
    /**
     * Seconds left before the event starts. It is set from the server's time difference and
     * refreshed on each countdown tick.
     */
    private int timeSecond;
    /**
     * Non-null only while a countdown runs: onFinish clears it and onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Created on the first shake and reused for later ones; onDestroy releases it.
     */
    private SoundPool soundPool;
    /**
     * Boxed, so it is null until redCheck responds. Every branch of that response assigns it, and
     * the accelerometer listener that reads it is registered only after that response, while the
     * screen is resumed.
     */
    private Boolean canFindRed;
    /**
     * True between onResume and onPause. It tells the redCheck response whether to watch the
     * accelerometer now or leave that to onResume.
     */
    private boolean resumed;

    public FindRedPacketActivity() {
        super(R.layout.activity_redpacket, false);
    }

    @Override protected void getData(Bundle savedInstanceState) {

    }

    @Override protected void initView(Bundle savedInstanceState) {
        timeTv = (TextView) findViewById(R.id.timeTv);
        bgIv = (ImageView) findViewById(R.id.bgIv);
        handIv = (ImageView) findViewById(R.id.handIv);
        closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        //检测时间
        HttpClient.getInstance().redCheck(this, true, new HttpClient.ResponseListener() {
            @Override public void onResponse(Bean response) {
                // Shaking is watched only once the check succeeds, and only while the screen is
                // resumed (onResume watches it again). After an error no listener is registered.
                if (resumed) {
                    watchShaking();
                }

                RedTimeDto redTimeDto = response.data.has_red;
                if (redTimeDto != null && !TextUtils.isEmpty(redTimeDto.red_time)) {
                    // Both values are taken as seconds. A red_time of 1000 and a server_time of
                    // 400 give 600 seconds to wait, and zero or less means the event has started.
                    double time = Double.parseDouble(redTimeDto.red_time)
                            - Double.parseDouble(redTimeDto.server_time);//判断时间是否小于当前服务器的时间
                    if (time <= 0) {
                        timeTv.setVisibility(View.VISIBLE);
                        canFindRed = true;
                        timeTv.setText("活动已经开始赶紧开始摇一摇吧");
                    } else {
                        canFindRed = false;
                        timeTv.setVisibility(View.VISIBLE);
                        // A wait under one day counts down to the second. A longer wait only shows
                        // days as a double: 172800 seconds shows 2.0天 and 129600 shows 1.5天.
                        double day = time / 60 / 60 / 24;
                        if (day < 1) {
                            timeSecond = (int) time;
                            setTimeLabelContent();
                            // timeSecond is below 86400 here, so timeSecond * 1000 stays under
                            // 86,400,000 and fits an int.
                            countDownTimer = new CountDownTimer(timeSecond * 1000 , 1000) {
                                @Override public void onTick(long millisUntilFinished) {
                                    // The first tick comes at once, so the seconds left are
                                    // read from millisUntilFinished, rounded up.
                                    timeSecond = (int) ((millisUntilFinished + 999) / 1000);
                                    // With 7,199,500 ms left, (7,199,500 + 999) / 1000 is 7200, so
                                    // the label keeps showing 2 hours until a whole second has
                                    // passed.
                                    setTimeLabelContent();
                                }
                                @Override public void onFinish() {
                                    // The event has now started, so shakes are accepted without a
                                    // new check.
                                    canFindRed = true;
                                    countDownTimer = null;
                                    timeTv.setText("活动已经开始赶紧开始摇一摇吧");
                                }
                            };
                            countDownTimer.start();
                        } else {
                            timeTv.setText("距离抢红包还有" + day + "天");
                        }
                    }
                } else {
                    // With no red_time, no event is scheduled and shakes are ignored.
                    timeTv.setVisibility(View.VISIBLE);
                    timeTv.setText("红包活动暂未开始,敬请期待");
                    canFindRed = false;
                }
            }
            @Override public void onErrorResponse(VolleyError error) {

            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                closeAction();
            }
        });
        initBgView();
    }
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // canFindRed stays null until redCheck answers. Until then, the response callback
        // registers the listener instead of this method.
        if (canFindRed != null) {
            watchShaking();
        }
    }
    @Override protected void onPause() {
        super.onPause();
        resumed = false;
        // Stops accelerometer updates while the screen is not in front; onResume registers again.
        sensorManager.unregisterListener(this);/**取消侦听传感器*/
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks from writing to timeTv after the screen is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (soundPool != null) {
            soundPool.release();
        }
    }

    private void watchShaking() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void initBgView() {
        /**红包、未中红包、红包标题、金额、未中首发标题*/
        findRedPacketLy = (RelativeLayout) findViewById(R.id.findRedPacketLy);
        notFindRedPacketLy = (RelativeLayout) findViewById(R.id.notFindRedPacketLy);
        titleTv = (TextView) findViewById(R.id.titleTv);                //红包标题
        moneyTv = (TextView) findViewById(R.id.moneyTv);                //金额
        notFindTitleTv = (TextView) findViewById(R.id.notFindTitleTv);  //未中红包的标题

        // Both result panels and their background start hidden, and a shake result reveals one of
        // them.
        findRedPacketLy.setVisibility(View.GONE);
        notFindRedPacketLy.setVisibility(View.GONE);
        bgIv.setVisibility(View.GONE);
        // A tap on the background dismisses the result panels and turns shaking back on.
        bgIv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                closeRedPacketAction();
            }
        });
         /* 红包背景、未中首发背景*/
        RelativeLayout.LayoutParams findRedPacketLayoutParams = (RelativeLayout.LayoutParams) findRedPacketLy.getLayoutParams();
        // Each panel is inset on the sides by a tenth of DISPLAY_WID and at top and bottom by a
        // tenth of DISPLAY_HEL. With 1080 and 1920 those insets are 108 and 192.
        findRedPacketLayoutParams.setMargins(JinLeBao.DISPLAY_WID / 10, JinLeBao.DISPLAY_HEL / 10, JinLeBao.DISPLAY_WID / 10, JinLeBao.DISPLAY_HEL / 10);
        RelativeLayout.LayoutParams notFindRedPacketLayoutParams = (RelativeLayout.LayoutParams) notFindRedPacketLy.getLayoutParams();
        notFindRedPacketLayoutParams.setMargins(JinLeBao.DISPLAY_WID / 10, JinLeBao.DISPLAY_HEL / 10, JinLeBao.DISPLAY_WID / 10, JinLeBao.DISPLAY_HEL / 10);
        /*红包标题*/
        RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) titleTv.getLayoutParams();
        // The side margins are DISPLAY_WID * 4 / 5 / 4, a fifth of the width, which is 216 for
        // 1080. The top margin is DISPLAY_HEL / 2.9 minus the panel's DISPLAY_HEL / 10 inset: with
        // 1920, 662.07 - 192 is truncated to 470.
        titleLayoutParams.setMargins(JinLeBao.DISPLAY_WID * 4 / 5 / 4, (int) (JinLeBao.DISPLAY_HEL / 2.9 - JinLeBao.DISPLAY_HEL / 10), JinLeBao.DISPLAY_WID * 4 / 5 / 4, 0);
        /*金额*/
        RelativeLayout.LayoutParams moneyLayoutParams = (RelativeLayout.LayoutParams) moneyTv.getLayoutParams();
        // Placed like the title, but from DISPLAY_HEL / 2.3: with 1920, 834.78 - 192 is truncated
        // to 642.
        moneyLayoutParams.setMargins(JinLeBao.DISPLAY_WID * 4 / 5 / 4, (int) (JinLeBao.DISPLAY_HEL / 2.3 - JinLeBao.DISPLAY_HEL / 10), JinLeBao.DISPLAY_WID * 4 / 5 / 4, 0);
        /*未中红包后的标题*/
        RelativeLayout.LayoutParams notFindTitleLayoutParams = (RelativeLayout.LayoutParams) notFindTitleTv.getLayoutParams();
        // Evaluated left to right in integers: with DISPLAY_HEL 1920, 1920 * 4 / 5 / 4 * 3 is 1536
        // / 4 * 3 = 1152, three fifths of the height. No panel inset is subtracted here.
        notFindTitleLayoutParams.setMargins(JinLeBao.DISPLAY_WID * 4 / 5 / 4, JinLeBao.DISPLAY_HEL * 4 / 5 / 4 * 3, JinLeBao.DISPLAY_WID * 4 / 5 / 4, 0);
    }

    /*  关闭当前页面*/
    private void closeAction() {
        // Disabling the button stops a second tap from starting another bounce and another finish.
        closeBtn.setClickable(false);
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator startMoveAnimator = ObjectAnimator.ofFloat(closeBtn, "translationY", 0, DensityUtil.dip2px(10)).setDuration(300);
        ObjectAnimator endMoveAnimator = ObjectAnimator.ofFloat(closeBtn, "translationY", DensityUtil.dip2px(10), 0).setDuration(300);
        // The button moves down 10 dp over 300 ms and back over 300 ms, and the activity finishes
        // only when both moves have ended.
        animatorSet.play(startMoveAnimator).before(endMoveAnimator);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
            }
            @Override public void onAnimationEnd(Animator animation) {
                finish();
            }
            @Override public void onAnimationCancel(Animator animation) {
            }
            @Override public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /*点击摇一摇后，关闭红包动画*/
    private void closeRedPacketAction() {
        findRedPacketLy.setVisibility(View.GONE);
        notFindRedPacketLy.setVisibility(View.GONE);
        bgIv.setVisibility(View.GONE);
        // Turns shaking back on. onSensorChanged also calls this just before a request, and
        // startFindHttpRequestAction then sets the flag false again.
        canFindRed = true;
    }

    /*开始请求网络接口*/
    private void startFindHttpRequestAction() {
        // Cleared first, so later accelerometer events are ignored until the request ends or the
        // result is dismissed.
        canFindRed = false;
        // One pool for every shake: the sound plays once loaded, and from then on at once.
        if (soundPool == null) {
            soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    pool.play(sampleId, 1, 1, 0, 0, 1);
                }
            });
            soundPool.load(this, R.raw.rock, 1);
        } else {
            soundPool.play(1, 1, 1, 0, 0, 1);
        }
        shakeAnimation();
    }

    private void shakeAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();
        // The hand swings 60 degrees in 300 ms and back in 100 ms, and the request starts only
        // after both parts end.
        ObjectAnimator startMoveAnimator = ObjectAnimator.ofFloat(handIv, "rotation", 0, 60).setDuration(300);/**摇动动画，手的*/
        ObjectAnimator endMoveAnimator = ObjectAnimator.ofFloat(handIv, "rotation", 60, 0).setDuration(100);
        animatorSet.play(startMoveAnimator).before(endMoveAnimator);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {

            }
            @Override public void onAnimationEnd(Animator animation) {
                vibrator.vibrate(500);//摇手的时候，震动
                //开启网络请求获取红包信息
                HttpClient.getInstance().findRedPacketWithToken(FindRedPacketActivity.this, true, new HttpClient.ResponseListener() {
                    @Override public void onResponse(Bean response) {
                        RedPacketDto redPacketModel = response.data.get_red;
                        // A money value of "0" means nothing was won, and that path turns shaking
                        // back on at once. A win leaves shaking off until the background is
                        // tapped.
                        if ("0".equals(redPacketModel.money)) {
                            canFindRed = true;
                            showNotFindRedPacketWithRedPacketModel(redPacketModel);
                        } else {
                            //显示红包
                            showRedPacketWithRedPacketModel(redPacketModel);
                        }
                    }
                    // A failed request turns shaking back on so the user can try again.
                    @Override public void onErrorResponse(VolleyError error) {
                        canFindRed = true;
                    }
                });
            }

            @Override public void onAnimationCancel(Animator animation) {
            }
            @Override public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * 设置时间显示
     */
    private void setTimeLabelContent() {
        // For 3725 seconds: hour is 1, minute is (3725 % 3600) / 60 = 2, and second is 5.
        int hour = timeSecond / 60 / 60;
        int minute = (timeSecond % 3600) / 60;
        int second = timeSecond % 60;
        timeTv.setText("还有" + hour + "小时" + minute + "分钟" + second + "秒开始");
    }

    /**
     * 显示红包内容
     *
     * @param redPacketModel RedPacketDto
     */
    private void showRedPacketWithRedPacketModel(RedPacketDto redPacketModel) {
        findRedPacketLy.setVisibility(View.VISIBLE);
        bgIv.setVisibility(View.VISIBLE);
        // The panel and background are shown even when the model is null; only the texts are
        // skipped.
        if (null != redPacketModel) {
            titleTv.setText(redPacketModel.msg);
            moneyTv.setText(redPacketModel.money + "元");
        }
    }

    /**
     * 显示未抢到的红包
     *
     * @param redPacketModel RedPacketDto
     */
    private void showNotFindRedPacketWithRedPacketModel(RedPacketDto redPacketModel) {
        notFindRedPacketLy.setVisibility(View.VISIBLE);
        bgIv.setVisibility(View.VISIBLE);
        if (null != redPacketModel) {
            notFindTitleTv.setText(redPacketModel.msg);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // Accelerometer values are in m/s² and include gravity of about 9.8, so a phone at
            // rest stays under 17. A single axis above 17 is enough, and canFindRed is tested
            // after the axis checks.
            if ((Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math.abs(values[2]) > 17) && canFindRed) {
                // Hides any result still shown, then starts the sound, the animation and the
                // request.
                closeRedPacketAction();
                startFindHttpRequestAction();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}

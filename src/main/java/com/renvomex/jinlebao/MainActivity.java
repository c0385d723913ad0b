/*
 * Hosts the app's bottom navigation: a TabHost holds four activity tabs (home, classify, cart,
 * mine), and a RadioGroup of buttons switches between them by tab index. The cart tab and a
 * separate red packet button both check the login token on the JinLeBao singleton, and open
 * LoginActivity instead when it is empty. Highlighting follows each button's selected flag, which
 * setTabColorChanged sets apart from the radio checked state.
 */
package com.renvomex.jinlebao;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.renvomex.jinlebao.ui.car.ShopCarActivity;
import com.renvomex.jinlebao.ui.classify.ClassifyActivity;
import com.renvomex.jinlebao.ui.home.HomeActivity;
import com.renvomex.jinlebao.ui.home.redpacket.FindRedPacketActivity;
import com.renvomex.jinlebao.ui.mine.MineActivity;
import com.renvomex.jinlebao.ui.start.LoginActivity;

public class MainActivity extends TabActivity {

    private RadioButton homeBtn;
    private RadioButton mineBtn;
    private RadioButton classifyBtn;
    private RadioButton carBtn;
    private ImageButton redPacketBtn;
    /**
     * The tab button shown most recently; when the cart tab is refused for lack of a token, its
     * highlight is restored from here.
     */
    private RadioButton lastCheckedButton;


    private TabHost tabHost;
    private RadioGroup tabWidgets;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        JinLeBao.getInstance().mainActivity = this;
        homeBtn = findViewById(R.id.main_activity_radio_home);
        classifyBtn = findViewById(R.id.main_activity_radio_sort);
        carBtn = findViewById(R.id.main_activity_radio_shop);
        mineBtn = findViewById(R.id.main_activity_radio_account);
        redPacketBtn=findViewById(R.id.redPacketBtn);
        redPacketBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // TextUtils.isEmpty treats a null token the same as an empty one, so either case
               // opens login instead of the red packet screen.
               if(TextUtils.isEmpty(JinLeBao.getInstance().getToken())){
                   startActivity(new Intent(MainActivity.this,LoginActivity.class));
               }else {
                   startActivity(new Intent(MainActivity.this, FindRedPacketActivity.class));
               }
            }
        });
        tabHost = getTabHost();
        // Tabs get indexes 0 to 3 in the order they are added, and the setCurrentTab calls below
        // rely on that order, so reordering these lines changes which activity each button shows.
        tabHost.addTab(tabHost.newTabSpec("1").setIndicator("0")
                .setContent(new Intent(this, HomeActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("2").setIndicator("1")
                .setContent(new Intent(this, ClassifyActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("3").setIndicator("2")
                .setContent(new Intent(this, ShopCarActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("4").setIndicator("3")
                .setContent(new Intent(this, MineActivity.class)));

        tabWidgets = findViewById(R.id.main_activity_radio_group);
        tabWidgets.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.main_activity_radio_home:
                        tabHost.setCurrentTab(0);
                        lastCheckedButton = homeBtn;
                        break;
                    case R.id.main_activity_radio_sort:
                        tabHost.setCurrentTab(1);
                        lastCheckedButton = classifyBtn;
                        break;
                    case R.id.main_activity_radio_shop:
                        // Without a token the cart is refused: the cart button is unchecked, the
                        // previous tab's highlight is restored and login opens. The early return
                        // keeps lastCheckedButton and the current tab unchanged and skips the
                        // shared highlight call below.
                        if(TextUtils.isEmpty(JinLeBao.getInstance().getToken())) {
                            carBtn.setChecked(false);
                            setTabColorChanged(lastCheckedButton);
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            return;
                        }else {
                            tabHost.setCurrentTab(2);
                            lastCheckedButton = carBtn;
                        }
                        break;
                    case R.id.main_activity_radio_account:
                        tabHost.setCurrentTab(3);
                        lastCheckedButton = mineBtn;
                        break;
                }
                // If checkedId matches no case, lastCheckedButton is unchanged and the previous
                // tab stays highlighted.
                setTabColorChanged(lastCheckedButton);
            }
        });

        // Checking home normally fires the listener above, which shows tab 0. If home is already
        // checked, check does nothing and the listener does not run, so the next two lines set the
        // starting state directly.
        tabWidgets.check(R.id.main_activity_radio_home);
        lastCheckedButton = homeBtn;
        setTabColorChanged(homeBtn);
    }


    /**
     * Clears the selected flag on all four tab buttons, then sets it on the given one, so exactly
     * one is marked. The argument must not be null, or the last line throws after the flags are
     * cleared.
     */
    private void setTabColorChanged(RadioButton radioButton) {
        homeBtn.setSelected(false);
        mineBtn.setSelected(false);
        classifyBtn.setSelected(false);
        carBtn.setSelected(false);
        radioButton.setSelected(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // performClick checks the home button through the RadioGroup, so its listener switches to
        // tab 0. If home is already checked, no change fires and the current tab stays.
        homeBtn.performClick();
    }
}

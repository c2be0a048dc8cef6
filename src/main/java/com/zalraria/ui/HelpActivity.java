/*
 * Shows a fixed help FAQ inside one activity, switching between a question list panel and a
 * single-answer panel. initView builds the entries through loadQuestionList and hands them to the
 * adapter. List clicks go to loadAnswer, which swaps the panels. showType records which panel is
 * visible and decides what the back icon and hardware back key do. A launch intent carrying
 * KEY_QUESTION_ID opens that entry directly, and from there back closes the screen; the contact
 * button dials the number App supplies.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.ui.adapter.HelpListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.PayUtils;
import com.zalraria.widget.iconfont.IconFontView;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class HelpActivity extends BaseActivity {

    public static final String KEY_QUESTION_ID = "keyQuestionId";
    public static final String KEY_TITLE = "keyTitle";

    @ViewInject(R.id.layout_list)
    LinearLayout layoutList;
    @ViewInject(R.id.list_view)
    ListView listView;

    @ViewInject(R.id.layout_question)
    LinearLayout layoutQuestion;
    @ViewInject(R.id.icon_back)
    IconFontView iconBack;
    @ViewInject(R.id.text_title)
    TextView textTitle;
    @ViewInject(R.id.text_question)
    TextView textQuestion;

    @ViewInject(R.id.text_content)
    TextView textContent;

    int showType = 1; //1显示问题列表，2显示问题内容
    int questionIdx = 0;

    HelpListAdapter adapter;
    private List<HelpContent> helpContent = null;

    /**
     * Set only when the launch intent opened an entry directly; while true, back finishes the
     * activity instead of returning to the list.
     */
    boolean isLoadSimpleQustionInfo = false;

    String[] answers = null;

    /**
     * One FAQ entry: the id is matched against the KEY_QUESTION_ID extra, and question and answer
     * are the texts loadAnswer displays.
     */
    public static class HelpContent {
        private String id;
        private String question;
        private String answer;


        /**
         * Question and answer pass through PayUtils.parseString with the given activity before
         * being stored, while id is kept as given; the setters below store their argument without
         * that step.
         */
        public HelpContent(String id, String question, String answer, BaseActivity baseActivity) {
            this.id = id;
            this.question = PayUtils.parseString(baseActivity, question);
            this.answer = PayUtils.parseString(baseActivity, answer);
        }

        public String getAnswer() {
            return answer;
        }

        public String getId() {
            return id;
        }

        public String getQuestion() {
            return question;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setQuestion(String question) {
            this.question = question;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help2);
        // inject views and event handlers
        x.view().inject(this);
        // Runs after injection because initView reads the injected views and would otherwise work
        // on null fields.
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        String questionId = getIntent().getStringExtra(KEY_QUESTION_ID);
        String title = getIntent().getStringExtra(KEY_TITLE);
        // The adapter must exist before loadQuestionList, which calls adapter.setData.
        adapter = new HelpListAdapter(this);
        listView.setAdapter(adapter);
        loadQuestionList();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is cast to HelpContent because the adapter's data is the list passed in
                // by loadQuestionList.
                HelpContent hc = (HelpContent) adapter.getItem(position);
                loadAnswer(hc);
            }
        });
        // This lookup depends on loadQuestionList having run above, since helpContent is null
        // until then.
        if(questionId != null){
            // The loop does not stop at a match, so with duplicate ids the last match is the one
            // left showing.
            for(int i = 0 ;i < helpContent.size(); i++){
                if(helpContent.get(i).getId().equals(questionId)){
                    loadAnswer(helpContent.get(i));
                    isLoadSimpleQustionInfo = true;
                    // The extra title is set after loadAnswer, overwriting the detail title it
                    // just set; with no extra that title stays.
                    if(title != null){
                        textTitle.setText(title);
                    }
                }
            }

        }
    }

    /**
     * Switches to the answer panel and sets showType to 2, so the next back press either returns
     * to the list or, after a direct open, finishes.
     */
    private void loadAnswer(HelpContent helpContent) {
        showType = 2;
        textTitle.setText("问题详情");
        layoutList.setVisibility(View.GONE);
        layoutQuestion.setVisibility(View.VISIBLE);
        textQuestion.setText(helpContent.getQuestion());
        textContent.setText(helpContent.getAnswer());
    }

    private void loadQuestionList() {
        // A fresh list is built on each call, so returning from an answer replaces the adapter's
        // data rather than adding to it.
        helpContent = new ArrayList<>();
        helpContent.add(new HelpContent("0000", "音频刷卡器连接不上是什么原因？", "音频刷卡器是通过音频口进行通讯传输，并非100%兼容，若出现连接不上，可能存在两个问题：一是刷卡器插入音频口以后，音量没有调至最大；二是刷卡器电量不够充足，导致设备通讯不够通畅。", this));
        helpContent.add(new HelpContent("0001","[app_name]费率是多少？什么时间到账？","1、手机支付：费率为0.78%，支持D+0到账服务，商户可在我的钱包里完成提现 动作，提现时间段不限；\n" +
                "\n" +
                "2、POS支付：费率为0.50%，商户在没有使用立即提现功能时，为D+1或T+1到账，次日到账时间一般在11:00至18:00之间；\n" +
                "\n" +
                "3、微信支付：活动期间费率为0.30%，其他时间费率为0.60%，T+1到账，次日到账时间一般在11:00至18:00之间；\n" +
                "\n" +
                "4、极速收款功能：费率为0.70%，另收2元提现费，单笔交易大于2万元时免提现费。商户无需提现即可实时到账，交易时间段为9:30至21:45之间。",this));
        helpContent.add(new HelpContent("0002","[app_name]刷卡额度是怎么限制的？","1、手机支付：单笔交易最高5000元，单卡日/月限5000元，商户单日收款总额无限制；\n" +
                "\n" +
                "2、POS支付：单笔交易最高5万元，单卡单日限10万元，商户单日收款总额限20万元；\n" +
                "\n" +
                "3、微信支付：单笔交易最高3000元，单卡单日限1万元，商户单日收款总额限5万元；\n" +
                "\n" +
                "4、极速收款功能：本人信用卡单笔交易最高5万元，单卡单日限10万元；他人信用卡单笔交易最高3万元，单卡单日限6万元；商户单日收款总额限20万元。",this));
        helpContent.add(new HelpContent("0003","如果款项没有到账怎么办？","如果商户应收款项没有及时到账，商户应先确认收款账户是否为有效账户，是否办理过挂失或换号等业务，其次确认是否为法定节假日后的第一天，若综上所述都不是，且在17:00还没有入账的话，可以直接联系当地代理商或拨打[tel]客服热线咨询具体情况。",this));

        helpContent.add(new HelpContent("0005","商户如何修改结算银行卡信息？","商户可以通过个人信息栏提交新的银行卡信息，等待审核通过方可更改银行卡信息，若修改不成功，可以直接联系当地代理商或拨打[tel]客服热线进行修改。",this));
        helpContent.add(new HelpContent("0006","客户在刷卡后必须要电子签名吗？","根据中国银联的要求，消费者刷卡后必须签名，商户需核对签名是否与银行卡上一致，如果签名不一致应取消交易，否则可能会影响到您的交易资金结算。",this));
        helpContent.add(new HelpContent("0007","为什么银行卡账单显示的不是商户名？","我们使用的金融服务平台是按照银联和银行框架协议标准搭建的POSP平台，同时我们又与银联和银行是战略合作关系，所以会显示“POS消费”或“银联POS消费”，符合银联标准，属于一清产品。",this));
        helpContent.add(new HelpContent("0008","刷卡显示交易失败，但却被扣款了怎么办？","由于通信不稳定或者服务器繁忙等情况会导致交易异常，异常交易会发起冲正，一般在十分钟之内该笔交易的金额会退款到原卡。",this));
        helpContent.add(new HelpContent("0009","一个手机号码可以绑定几个商户？","为了保证商户的信息安全，一个手机号码只支持绑定一个商户。",this));
        helpContent.add(new HelpContent("0010","如何修改注册的手机号码？","如果需要修改手机号码，可以直接联系当地代理商或拨打[tel]客服热线进行修改。",this));
        helpContent.add(new HelpContent("0011","客户使用信用卡消费时有积分吗？","信用卡积分取决于发卡行，具体积分规则请致电发卡行咨询。",this));
        helpContent.add(new HelpContent("0012","POS支付D+0额度是多少？如何提额？","新商户注册成功后，每日有10000元的D+0额度，商户可以通过正常交易来增加信用度，最高可提升至5万元。",this));

        getApp().isMasterApp();
        adapter.setData(helpContent);
        textTitle.setText("用户帮助");
        // Resets the panels and showType to 1 so the next back press finishes the activity.
        layoutList.setVisibility(View.VISIBLE);
        layoutQuestion.setVisibility(View.GONE);
        showType = 1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through the same handler as the back icon, and returning true
        // stops the default back handling from also closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBackButtonClick(iconBack);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Event(R.id.icon_back)
    private void onBackButtonClick(View view) {
        // Example: list, tap entry, back, list again; but launched with id "0002", back finishes
        // at once because isLoadSimpleQustionInfo is true.
        if (showType == 1 || isLoadSimpleQustionInfo) {
            finish();
        } else if (showType == 2) {
            loadQuestionList();
        }
    }

    @Event(R.id.bt_contact)
    private void onContactButtonClick(View view) {
        // Hyphens are stripped before the number is put into a tel: URI, so a number written in
        // groups like 400-123 becomes 400123.
        String url = App.instance.getTel().replace("-", "");
        // ACTION_VIEW with a tel: URI hands the number to the system to dial rather than the app
        // placing the call itself.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url));
        startActivity(intent);
    }

}

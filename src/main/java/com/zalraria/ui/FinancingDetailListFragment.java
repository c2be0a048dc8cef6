/*
 * Loads and shows one kind of financing detail record (profit, income, purchase or withdraw) for
 * the current merchant in a pull-to-refresh list. The Class passed in picks both the server
 * command and the model type that each JSON row is turned into, and it is saved across recreation.
 * initView builds the adapter on mlist, wires pull-down to getFinancingProject("0") and pull-up to
 * getFinancingProject("1"), and starts the first load. Each load posts on a worker thread, then
 * switches to the UI thread to fill mlist, move idx and decide from the server's paging totals
 * whether pull-up stays enabled.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.FinancingIncomeDetail;
import com.zalraria.model.FinancingProfitDetail;
import com.zalraria.model.FinancingProject;
import com.zalraria.model.FinancingPurchaseDetail;
import com.zalraria.model.FinancingWithdrawDetail;
import com.zalraria.ui.adapter.FinancingDetailListAdapter;
import com.zalraria.ui.base.BaseFragment;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.json.JsonUtil;
import com.zalraria.widget.pullview.PullToRefreshLayout;
import com.zalraria.widget.pullview.PullableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.ViewInject;

public class FinancingDetailListFragment<T> extends BaseFragment implements FragmentHandlerListener {

    protected static final int REQUEST_CODE_PROJECT_INFO = 1;
    @ViewInject(R.id.progress_loading)
    ImageView imageProgressLoading;
    @ViewInject(R.id.refresh_layout)
    PullToRefreshLayout pullToRefreshLayout;
    @ViewInject(R.id.listview)
    PullableListView listView;
    public static FinancingProject selectFinancingProject;
    // 当前列表的数据
    private ArrayList<T> mlist = new ArrayList<>();
    /**
     * Built once in initView over this same mlist instance, so the list must be changed in place
     * (clear/addAll) and never reassigned, or the adapter would keep showing the old rows.
     */
    FinancingDetailListAdapter adapter;
    /**
     * True when the last page's start plus limit is below the server's totalProperty; set only on
     * the UI thread after a successful page, together with the list view's pull-up switch.
     */
    boolean canDoMore = false;
    /**
     * Server offset of the last page that arrived, 0 until a load-more succeeds;
     * getFinancingProject reads it on the worker thread to work out the next start.
     */
    int idx = 0;
    /**
     * Serves as the limit sent to the server and as the step between offsets, so pages neither
     * overlap nor leave gaps as long as the server returns at most this many rows.
     */
    final int PAGE_SIZE = 2000;
    @ViewInject(R.id.layout_load_info)
    RelativeLayout layoutLoadingInfo;
    @ViewInject(R.id.layout_no_data)
    RelativeLayout layoutNoData;
    FragmentHandlerListener fragmentlistener;
    /**
     * Picks the request cmd and is handed to JsonUtil.fromJson for each row and to the adapter;
     * null until set by the two-argument constructor or read back from saved state under
     * "detail_type".
     */
    private Class<T> type;

    /**
     * clazz should be one of the four detail model classes for the matching command to be sent;
     * any other class falls back to the profit command.
     */
    public FinancingDetailListFragment(FragmentHandlerListener fragmentlistener, Class<T> clazz) {
        this.fragmentlistener = fragmentlistener;
        this.type = clazz;
    }

    /**
     * The framework recreates fragments through this constructor; type is then restored from the
     * Bundle in onCreateView, and fragmentlistener stays null.
     */
    public FinancingDetailListFragment() {
    }

    /**
     * This is called from the worker thread, so the view changes are posted to the UI thread. Only
     * body is shown to the user, and nothing once the screen is left.
     */
    public void error(String title, final String body) {
        // getActivity() is null once the fragment is detached, and in that case the error is
        // dropped without touching any view.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layoutLoadingInfo.setVisibility(View.GONE);
                    Toast.makeText(activity, body, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Flag "0" asks for offset 0, and "1" for PAGE_SIZE past the last page shown (0, then 2000,
     * then 4000); the offset moves only when that page arrives. Any other value reuses the current
     * offset. The request runs on a new thread.
     */
    public void getFinancingProject(final String flag) {
        try {
            // These visibility changes run on the caller's thread, which is the UI thread for the
            // initial load and for the refresh listener callbacks.
            layoutLoadingInfo.setVisibility(View.VISIBLE);
            layoutNoData.setVisibility(View.GONE);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    // from is fixed when the thread starts, using idx as it is at that moment, and
                    // is written back to idx only after the page is shown; for example, idx 0 with
                    // flag "1" asks for start 2000.
                    final int from = flag.equals("0") ? 0 : flag.equals("1") ? idx + PAGE_SIZE : idx;
                    // Starting from the profit command means a type that matches none of the four
                    // classes, including null, still sends a request.
                    String cmd = "getProfitDetail";
                    if (type == FinancingProfitDetail.class) {
                        cmd = "getProfitDetail";
                    } else if (type == FinancingIncomeDetail.class) {
                        cmd = "getIncomeDetail";
                    } else if (type == FinancingPurchaseDetail.class) {
                        cmd = "getPurchaseDetail";
                    } else if (type == FinancingWithdrawDetail.class) {
                        cmd = "getWithdrawDetail";
                    }

                    Map<String, String> params = new HashMap<>();
                    params.put("cmd", cmd);
                    params.put("merchantId", getApp().getUserInfo().getMerchantNo());
                    params.put("start", from + "");
                    params.put("limit", PAGE_SIZE + "");

                    // This is a blocking call on the worker thread; a null result counts as a
                    // network failure and is handled by the final else branch.
                    final String resultString = HttpUtils.httpPost(App.instance.getRequestUrl().financingUrl(), params);

                    if (resultString != null) {
                        JSONObject json = null;
                        try {
                            json = new JSONObject(resultString);
                            if (json != null) {
                                // getBoolean and getString throw when a key is missing, which
                                // lands in the catch below rather than in either branch.
                                boolean success = json.getBoolean("success");
                                final String message = json.getString("message");
                                if (!success) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                layoutLoadingInfo.setVisibility(View.GONE);
                                                // On a refused request the server's message is shown
                                                // as it is and the load is marked failed; idx and
                                                // mlist stay unchanged.
                                                Toast.makeText(getActivity(), (message), Toast.LENGTH_LONG).show();
                                                pullToRefreshLayout.refreshFinish(1);
                                            } catch (Exception ignore) {

                                            }
                                        }
                                    });
                                } else {
                                    JSONObject jsonObject = json.getJSONObject("data");
                                    // These paging values echo the request: start and limit of
                                    // this page, plus totalProperty, the full record count, which
                                    // together decide whether more pages exist.
                                    final int start = jsonObject.getInt("start");
                                    final int limit = jsonObject.getInt("limit");
                                    final int totalProperty = jsonObject.getInt("totalProperty");

                                    if (json != null) {
                                        final JSONArray root = jsonObject.getJSONArray("root");
                                        if (root != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        layoutLoadingInfo.setVisibility(View.GONE);
                                                        List<T> list = new ArrayList<T>();
                                                        // 数据转OBJ
                                                        for (int i = 0; i < root.length(); i++) {
                                                            // Rows that JsonUtil cannot map to type come back
                                                            // null and are skipped, so the list can grow by
                                                            // fewer items than root.length().
                                                            T item = JsonUtil.fromJson(root.getJSONObject(i), type);
                                                            if (item != null) {
                                                                list.add(item);
                                                            }
                                                        }
                                                        // The check uses only the raw row count of this
                                                        // page, so an empty page shows the no-data layout
                                                        // whether it came from a refresh or a load-more.
                                                        if (root.length() == 0) {
                                                            layoutNoData.setVisibility(View.VISIBLE);
                                                        }
                                                        // A refresh replaces the list and a load-more appends
                                                        // to it. mlist is the list handed to the adapter, so
                                                        // each change is followed by notifyDataSetChanged.
                                                        if (flag.equals("0")) {
                                                            mlist.clear();
                                                        }
                                                        adapter.notifyDataSetChanged();
                                                        mlist.addAll(list);
                                                        // The offset moves only here, after the rows are in;
                                                        // a load that fails at any earlier step leaves idx
                                                        // as it was, so the next pull-up asks for the same
                                                        // page again.
                                                        idx = from;
                                                        adapter.notifyDataSetChanged();
                                                        list.clear();
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // For example, with start 0, limit 2000 and
                                                                // totalProperty 2500, 2000 < 2500 so pull-up stays
                                                                // on; with totalProperty 2000 the sum reaches the
                                                                // total and pull-up is turned off.
                                                                if (!(start + limit >= totalProperty)) {
                                                                    canDoMore = true;
                                                                    listView.setCanPullUp(true);
                                                                } else {
                                                                    canDoMore = false;
                                                                    listView.setCanPullUp(false);
                                                                }
                                                                // Throughout this file, refreshFinish(0) marks a
                                                                // successful load and refreshFinish(1) a failed one.
                                                                pullToRefreshLayout.refreshFinish(0);
                                                            }
                                                        });
                                                    } catch (Exception ignore) {
                                                        // A row that throws while being read aborts the
                                                        // whole page before mlist is touched, and the load
                                                        // is reported as failed.
                                                        pullToRefreshLayout.refreshFinish(1);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Reached on malformed JSON or a missing key in the response; the
                            // loading view is hidden and the load is marked failed, with no toast.
                            e.printStackTrace();

                            final Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        layoutLoadingInfo.setVisibility(View.GONE);
                                        pullToRefreshLayout.refreshFinish(1);
                                    }
                                });
                            }
                        }
                    } else {
                        pullToRefreshLayout.refreshFinish(1);
                        error("错误提示", "获取明细列表失败，请检测网络状态!");
                    }
                }

            }).start();
        } catch (Exception igonre) {
            pullToRefreshLayout.refreshFinish(1);
        }

    }

    @Override
    public void handler(int tag, final Object field) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                }
            });

        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 加载布局
        View view = inflater.inflate(R.layout.fragment_financing_list, container, false);
        // 注解注入
        x.view().inject(this, view);

        // A recreated fragment arrives through the no-argument constructor with type null, so type
        // is read back here from the key written in onSaveInstanceState before initView needs it
        // for the adapter and the requests.
        if (type == null && savedInstanceState != null) {
            type = (Class<T>) savedInstanceState.getSerializable("detail_type");
        }

        // 初始化视图
        initView(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A Class object is Serializable, so the model type survives recreation inside the Bundle.
        outState.putSerializable("detail_type", type);
    }

    protected void initView(View view) {
        // 初始化列表
        adapter = new FinancingDetailListAdapter<T>(getActivity(), mlist, type);
        listView.setAdapter(adapter);

        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                getFinancingProject("0");
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                getFinancingProject("1");
            }
        });

        // The first page loads as soon as the view is built, using the same flag as a pull-down
        // refresh.
        getFinancingProject("0");

        // 加载动画旋转
        Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_loading);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        imageProgressLoading.setAnimation(operatingAnim);

    }

}

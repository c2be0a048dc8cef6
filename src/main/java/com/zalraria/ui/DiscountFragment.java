/*
 * Shows a paged list of Discount rows loaded from the financing URL, with pull-down refresh and
 * pull-up load-more. onCreateView injects the annotated views and calls initView. initView binds
 * the adapter to mlist, maps refresh to getFinancingProject("0") and load-more to
 * getFinancingProject("1"), and starts a first refresh. getFinancingProject sends the request on a
 * new thread, then posts to the UI thread to change mlist, the adapter, the loading and no-data
 * layouts and whether pull-up is allowed. A tapped row is put in the static selectDiscount before
 * the detail activity is started for a result.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.Discount;
import com.zalraria.ui.adapter.DiscountListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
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

/**
 * Both constructors leave the view fields null. They are filled only when onCreateView injects
 * them, so getFinancingProject and error must not run before the view exists.
 */
public class DiscountFragment extends Fragment implements FragmentHandlerListener {

    /**
     * Backing list handed to DiscountListAdapter in initView. It is changed only inside UI-thread
     * runnables in getFinancingProject, and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<Discount> mlist = new ArrayList<Discount>();

    /**
     * Static and set on each row tap just before FinancingProjectInfoActivity starts. It keeps the
     * last tapped row, and nothing here clears it.
     */
    public static Discount selectDiscount;

    /**
     * Set only by the one-argument constructor. After the no-argument constructor it stays null.
     */
    FragmentHandlerListener fragmentlistener;
    DiscountListAdapter adapter;

    @ViewInject(R.id.listview)
    PullableListView listView;

    @ViewInject(R.id.progress_loading)
    ImageView imageProgressLoading;

    @ViewInject(R.id.layout_load_info)
    RelativeLayout layoutLoadingInfo;

    @ViewInject(R.id.layout_no_data)
    RelativeLayout layoutNoData;

    @ViewInject(R.id.refresh_layout)
    PullToRefreshLayout pullToRefreshLayout ;
    

    /**
     * Passed with startActivityForResult when a row is tapped.
     */
    protected static final int REQUEST_CODE_DISCOUNT_INFO = 1001;
    
    /**
     * 用于判断是否可以加载更多
     */
    boolean canDoMore = false;
    /**
     * Start offset shared across requests. Flag "0" resets it to 0 and flag "1" adds PAGE_SIZE
     * before the request is built, so a refresh followed by two load-mores sends start 0, then
     * 2000, then 4000.
     */
    int idx = 0;
    /**
     * Sent as limit on every request, and the step added to idx on each load-more.
     */
    final int PAGE_SIZE = 2000;
    public DiscountFragment() {
    }

    public DiscountFragment(FragmentHandlerListener listener) {
        this.fragmentlistener = listener;
    }

    /**
     * Can be called from any thread, because the layout change and dialog are posted with
     * runOnUiThread. getActivity() must be non-null, so a call after the fragment is detached
     * throws a NullPointerException.
     */
    public void error(final String title, final String content) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                layoutLoadingInfo.setVisibility(View.GONE);
                DialogUtils.alertDialog(title, content,
                        DialogUtils.ICON_ERROR, getActivity(),
                        null);
            }
        });
    }


    /**
     * 条件1、flag:0 表示条件不改变，获取最新的数据并加载。
     * 条件2、flag:1 表示条件不改变，加载更多的数据
     *
     * @param flag
     */
    public void getFinancingProject(final String flag) {

    	 // This try covers only the visibility changes and starting the thread. Exceptions thrown
    	 // inside the worker thread are handled by that thread's own catches.
    	 try {
    		 // Shows the spinner and hides any no-data layout from an earlier empty result before
    		 // the new request goes out.
    		 layoutLoadingInfo.setVisibility(View.VISIBLE);
             layoutNoData.setVisibility(View.GONE);
             new Thread(new Runnable() {
                 @Override
                 public void run() {

                     // Any flag other than "0" or "1" leaves idx as it is, so the same page is
                     // requested again.
                     if (flag.equals("0")) {
                         idx = 0;
                     } else if (flag.equals("1")) {

                         idx = idx + PAGE_SIZE;
                     }
                     // The form body carries cmd=getProject with start and limit as decimal
                     // strings, for example start "0" and limit "2000" on a refresh.
                     Map<String, String> map = new HashMap<String, String>();

                     map.put("cmd", "getProject");
                     map.put("start", idx + "");
                     map.put("limit", PAGE_SIZE + "");
                     // Blocks this worker thread until the post returns. A null result is treated
                     // as a network failure in the outer else branch.
                     String res = HttpUtils.httpPost(App.instance.getRequestUrl()
                             .financingUrl(), map);

                     if (res != null) {
                         try {
                             JSONObject object = new JSONObject(res);
                             if (object != null) {

                                 // getBoolean and getString throw JSONException when a key is
                                 // missing. That lands in the catch below, which hides the spinner
                                 // and ends the refresh as FAIL.
                                 boolean success = object.getBoolean("success");
                                 final String message = object.getString("message");

                                 if (!success) {

                                     // Server-reported failure: shows the server's message and
                                     // marks the refresh failed. The inner catch swallows errors
                                     // raised while updating the views.
                                     getActivity().runOnUiThread(new Runnable() {
                                         public void run() {

                                             try{
                                                 layoutLoadingInfo.setVisibility(View.GONE);
                                                 Toast.makeText(
                                                         getActivity(),
                                                         message,
                                                         Toast.LENGTH_LONG).show();
                                                 pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                                             }catch (Exception ex){
                                             }
                                         }
                                     });

                                 } else {

                                     JSONObject jsonObject = object.getJSONObject("data");

                                     // Paging values come from the response rather than from idx,
                                     // so the pull-up decision follows what the server reports.
                                     final int start = jsonObject.getInt("start");
                                     final int limit = jsonObject.getInt("limit");
                                     final int totalProperty = jsonObject.getInt("totalProperty");


                                     if (object != null) {
                                         // org.json's getJSONArray throws when "root" is absent or
                                         // not an array instead of returning null, so that case
                                         // also ends in the outer catch.
                                         final JSONArray root = jsonObject.getJSONArray("root");
                                         if (root != null) {
                                             // List and adapter changes are made on the UI thread
                                             // because the ListView reads mlist there.
                                             getActivity().runOnUiThread(new Runnable() {
                                                 public void run() {
                                                     try{
                                                         layoutLoadingInfo
                                                                 .setVisibility(View.GONE);
                                                         Discount ProjectBaseInfo;
                                                         List<Discount> projectList = new ArrayList<Discount>();

                                                         // 按返回的条数创建列表项
                                                         for (int i = 0; i < root.length(); i++) {
                                                             ProjectBaseInfo = new Discount();
                                                             if (ProjectBaseInfo != null) {
                                                                 projectList.add(ProjectBaseInfo);
                                                             }
                                                         }

                                                         // An empty root shows the no-data layout. A refresh
                                                         // still clears the list below, so old rows disappear.
                                                         if (root.length() == 0) {
                                                             layoutNoData.setVisibility(View.VISIBLE);
                                                         }
                                                         // A refresh replaces the list, and a load-more
                                                         // appends the page to it.
                                                         if (flag.equals("0")) {
                                                             mlist.clear();
                                                             adapter.notifyDataSetChanged();
                                                         }
                                                         mlist.addAll(projectList);
                                                         adapter.notifyDataSetChanged();
                                                         // Only the temporary list is emptied. addAll has
                                                         // already copied its references into mlist.
                                                         projectList.clear();
                                                         // This runs on the UI thread already, so
                                                         // runOnUiThread executes the runnable at once
                                                         // instead of queuing it.
                                                         getActivity().runOnUiThread(new Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 // Pull-up stays on only while rows remain past this
                                                                 // page. With start 0, limit 2000 and totalProperty
                                                                 // 2500, 2000 < 2500 enables it. With totalProperty
                                                                 // 2000 the test fails and it is disabled.
                                                                 if (start + limit < totalProperty) {
                                                                     canDoMore = true;
                                                                     listView.setCanPullUp(true);
                                                                 } else {
                                                                     canDoMore = false;
                                                                     listView.setCanPullUp(false);
                                                                 }
                                                                 pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                                                             }
                                                         });
                                                     }catch (Exception e){
                                                     	// Any error while building or publishing the list
                                                     	// ends the pull gesture as failed. The spinner was
                                                     	// already hidden as the first step.
                                                     	pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                                                     }
                                                 }
                                             });

                                         }
                                     }
                                 }
                             }
                         } catch (Exception e) {
                             // Reached on malformed JSON or missing keys in the response.
                             e.printStackTrace();
                             getActivity().runOnUiThread(new Runnable() {
                                 public void run() {
                                     layoutLoadingInfo.setVisibility(View.GONE);
                                     pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                                 }
                             });
                         }

                     } else {
                    	 // Null response from httpPost: ends the refresh as failed and shows the
                    	 // network error dialog through error().
                    	 pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                         error("错误提示", "获取理财列表失败，请检测网络状态!");
                     }
                 }
             }).start();

		} catch (Exception e) {
			// Only exceptions thrown before or while starting the thread reach this point.
			pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
		}
       
    }



    protected void initView(View view) {
        // The adapter must exist before the first getFinancingProject call, because its UI
        // callback calls adapter.notifyDataSetChanged.
        adapter = new DiscountListAdapter(getActivity(), mlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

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

        // The first load is a refresh, so idx starts at 0 and mlist is cleared before the first
        // page is added.
        getFinancingProject("0");

        // Spins the loading image at constant speed. The linear interpolator avoids easing at each
        // turn.
        Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.rotate_loading);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        imageProgressLoading.setAnimation(operatingAnim);
    }


    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            try {
                // The click position indexes straight into mlist. An out-of-range position or a
                // host that is not a BaseActivity throws, and the empty catch turns the tap into a
                // no-op.
                selectDiscount = mlist.get(position);

                ((BaseActivity) getActivity()).startActivityForResult(FinancingProjectInfoActivity.class,
                        REQUEST_CODE_DISCOUNT_INFO);


            } catch (Exception ex) {
            }

        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discount, container,
                false);
        // Injection must run before initView, which uses the injected listView,
        // pullToRefreshLayout and loading views.
        x.view().inject(DiscountFragment.this, view);
        initView(view);
        return view;
    }


    @Override
    public void handler(int what, Object data) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                }
            });

        }
    }


}

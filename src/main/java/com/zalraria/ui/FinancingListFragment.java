/*
 * Shows a paged list of financing projects fetched from the server, with pull-to-refresh to reload
 * and pull-up to load the next page. onCreateView inflates the layout and injects the views, then
 * initView attaches the adapter and refresh listener and starts the first load.
 * getFinancingProject posts the request on a worker thread, parses the JSON reply, and hands every
 * change to mlist, idx and the pull-up flag to the UI thread. Tapping a row stores that project in
 * the static selectFinancingProject and opens the detail screen with it in a bundle.
 */
package com.zalraria.ui;

import android.app.Activity;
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
import com.zalraria.model.FinancingProject;
import com.zalraria.ui.adapter.FinancingProjectListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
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

public class FinancingListFragment extends Fragment implements FragmentHandlerListener{

	@ViewInject(R.id.listview)
	PullableListView listView;
	
	@ViewInject(R.id.layout_load_info)
	RelativeLayout layoutLoadingInfo;
	
	@ViewInject(R.id.layout_no_data)
	RelativeLayout layoutNoData;
	
	@ViewInject(R.id.progress_loading)
	ImageView imageProgressLoading;
	
	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;	
	
	
	/**
	 * Backing data for the adapter. It is cleared and appended only inside UI-thread runnables,
	 * each time followed by notifyDataSetChanged.
	 */
	private ArrayList<FinancingProject> mlist = new ArrayList<>();
	/**
	 * Mirrors whether pull-up loading is enabled on listView. It is set together with setCanPullUp
	 * after each successful page.
	 */
	boolean canDoMore	= false;
	/**
	 * Offset of the last page shown. The next "start" is worked out from it and it moves only when
	 * that page arrives.
	 */
	int idx		        = 0;
	/**
	 * Serves both as the "limit" sent to the server and as the step between one page's "start" and
	 * the next.
	 */
	final int PAGE_SIZE = 2000;
	FinancingProjectListAdapter adapter;
	
	/**
	 * Set only by the one-argument constructor and left null otherwise.
	 */
	FragmentHandlerListener fragmentlistener;
	
	/**
	 * Last tapped project. It is static and shared.
	 */
	public static FinancingProject selectFinancingProject;
	
	/**
	 * 项目列表详细信息返回Code
	 */
	protected static final int REQUEST_CODE_PROJECT_INFO		= 1;	
	
	
	/**
	 * Android recreates fragments through this public no-argument constructor, which leaves
	 * fragmentlistener null.
	 */
	public FinancingListFragment(){
	}
	
	public FinancingListFragment(FragmentHandlerListener fragmentlistener){
		this.fragmentlistener 		= fragmentlistener;
	}	
	
	/**
	 * Hides the loading overlay and shows an error dialog, posted to the UI thread. It
	 * dereferences getActivity(), so the fragment must still be attached when this is called.
	 */
	public void error(final String title,final String content){
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				layoutLoadingInfo.setVisibility(View.GONE);
				DialogUtils.alertDialog(title, content, DialogUtils.ICON_ERROR, getActivity(), null);
			}
		});
	}
	
	/**
	 * 通过flag的值来进行加载，0为刷新，1为加载更多
	 * @param flag
	 */
	public void getFinancingProject(final String flag){
		
		try {
		
			// These view changes run on the caller's thread, which is expected to be the UI
			// thread, before the network work starts.
			layoutLoadingInfo.setVisibility(View.VISIBLE);
			layoutNoData.setVisibility(View.GONE);
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					// "0" restarts at 0, "1" asks for the page after the last one shown, and any
					// other flag re-requests the current offset. For example, with idx 2000 a
					// load-more sends start 4000, while a refresh sends 0.
					final int from = flag.equals("0") ? 0 : flag.equals("1") ? idx + PAGE_SIZE : idx;
					
					Map<String, String> parames	= new HashMap<>();
					
					parames.put("cmd", "getProject");
					
					parames.put("start", from + "");
					parames.put("limit", PAGE_SIZE + "");
					
					// Blocking network call, which is why this body runs on its own thread. A null
					// reply goes to the last branch below.
					String resultstr	= HttpUtils.httpPost(App.instance.getRequestUrl().financingUrl(), parames);
					if(resultstr != null){
						
						try {
							
							final JSONObject result	 = new JSONObject(resultstr);
							if(result != null){
								
								boolean success		 = result.getBoolean("success");
								final String message = result.getString("message");
								
								if(!success){
									
									//提示错误
									final Activity activity = getActivity();
									// getActivity() is null once the fragment is detached during
									// the request. Returning here avoids touching views that no
									// longer have a host.
									if(activity == null){
										return;
									}
									activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											try {
												
												layoutLoadingInfo.setVisibility(View.GONE);
												Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
												
												// Every failure path in this method finishes with
												// code 1, and the success path finishes with code 0.
												pullToRefreshLayout.refreshFinish(1);
											} catch (Exception e2) {
											}
										}
									});
									
								}else{
									
									final JSONObject object	= result.getJSONObject("data");
									
									// The server echoes the page's start and limit, plus the total
									// count. Together they decide below whether another page
									// exists.
									final int start			= object.getInt("start");
									final int limit			= object.getInt("limit");
									final int totalProperty	= object.getInt("totalProperty");
									
									if(result != null){
										final JSONArray root	= object.getJSONArray("root");
										if(root != null){
											
											// Parsing and list changes happen inside this
											// UI-thread runnable, so mlist and idx are never
											// written from the worker thread.
											getActivity().runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													
													try {
														
														layoutLoadingInfo.setVisibility(View.GONE);
														
														List<FinancingProject> addlist	= new ArrayList<>();
														for (int i = 0; i < root.length(); i++) {
															// Entries that JsonUtil turns into null are skipped,
															// so a page can add fewer projects than root holds.
															FinancingProject financingProject	= JsonUtil.fromJson(root.getJSONObject(i), FinancingProject.class);
															if(financingProject != null){
																
																addlist.add(financingProject);
															}
														}
														
														// An empty page shows the no-data layout even on a
														// load-more. The layout was hidden again at the
														// start of the request.
														if(root.length() == 0){
															layoutNoData.setVisibility(View.VISIBLE);
														}
														
														// A refresh replaces the list, and a load-more
														// appends the page to it.
														if(flag.equals("0")){
															mlist.clear();
														}
														adapter.notifyDataSetChanged();
														
														mlist.addAll(addlist);
														// idx advances only after a page has been applied.
														// If a load-more from idx 2000 fails, idx stays 2000
														// and the next pull-up asks for 4000 again.
														idx = from;
														adapter.notifyDataSetChanged();
														addlist.clear();
														
														
														// Posted as a separate runnable, so it runs after
														// the current one has returned.
														getActivity().runOnUiThread(new Runnable() {
															
															@Override
															public void run() {
																// With start 0, limit 2000 and totalProperty 2500,
																// the sum 2000 is less than 2500, so pull-up stays
																// enabled. With a total of 1800, pull-up is turned
																// off.
																if(start + limit < totalProperty){
																	
																	canDoMore	= true;
																	listView.setCanPullUp(true);
																	
																} else{
																	
																	canDoMore	= false;
																	listView.setCanPullUp(false);
																}
																
																pullToRefreshLayout.refreshFinish(0);
															}
														});
														
													} catch (Exception e) {
														
														// An exception from any single entry aborts the
														// whole page before mlist is touched. The list, idx
														// and the pull-up state therefore keep their old
														// values.
														getActivity().runOnUiThread(new Runnable() {
															
															@Override
															public void run() {
																pullToRefreshLayout.refreshFinish(1);
															}
														});
														
													}
												}
											});
										}	
									}
								}
							}
							
						} catch (Exception e) {
							// Malformed JSON or a missing key such as "success", "message" or
							// "data" ends here.
							e.printStackTrace();
							
							final Activity activity = getActivity();
							if(activity == null){
								return;
							}
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									layoutLoadingInfo.setVisibility(View.GONE);
									pullToRefreshLayout.refreshFinish(1);
								}
							});
						}
						
					}else{
						
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								layoutLoadingInfo.setVisibility(View.GONE);
								pullToRefreshLayout.refreshFinish(1);
							}
						});
					}
				}
			}).start();
			
		} catch (Exception e) {
			
			// Catches only failures while showing the overlay or starting the thread. Errors
			// inside the thread are handled there.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					layoutLoadingInfo.setVisibility(View.GONE);
					pullToRefreshLayout.refreshFinish(1);
				}
			});
		}
	}	
	
	
	protected void initView(View view) {
		
		adapter = new FinancingProjectListAdapter(getActivity(), mlist);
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
		
		// The first load is a refresh from offset 0.
		getFinancingProject("0");
		
		//设置旋转动画
        Animation loadingAnimation 			= AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_loading);
        LinearInterpolator lin 				= new LinearInterpolator();  
        loadingAnimation.setInterpolator(lin);
        imageProgressLoading.setAnimation(loadingAnimation);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v  = inflater.inflate(R.layout.fragment_financing_list, container, false);
        
        // Injection has to happen before initView, which uses the injected views straight away.
        x.view().inject(this, v);
        
        initView(v);
        return v;
    }
    
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			
			try {
				
				// The row position indexes mlist directly. Any exception from here on, such as a
				// host activity that is not a BaseActivity, is swallowed and nothing opens.
				selectFinancingProject	= mlist.get(i);
				
				Bundle bundle			= new Bundle();
				bundle.putSerializable("object", selectFinancingProject);
				
				((BaseActivity)getActivity()).startActivity(FinancingProjectInfoActivity.class, bundle);
			} catch (Exception e2) {
			}
		}
	};

	@Override
	public void handler(int code, Object object) {
		
		if(getActivity() != null){
		
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
				}
			});
		}
	}
}

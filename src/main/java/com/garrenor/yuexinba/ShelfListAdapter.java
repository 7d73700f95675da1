/*
 * Binds each shelf book to a list row and drives that row's actions: expanding a hidden action
 * bar, downloading or updating chapters, opening the comment, detail or offline-cache screens, and
 * deleting the book. getView reads one ShelfItem and sets the cover, progress text and button
 * states from its external kind (1 local, 0 remote, 2 online cache) and its downloaded state (0 to
 * 3). Network and file work runs on ThreadPoolUtils threads. Results come back as Messages to two
 * Handlers, which show tips, write through DBHelper and refresh the list. After a delete or a
 * finished update, a broadcast carrying which tells listeners to reload.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.MyDownloadTxtFile;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.ui.DotProgressBar;
import com.garrenor.ui.LinearLayoutAnimation;
import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.download.BookDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShelfListAdapter extends BaseAdapter
{
	/**
	 * Used to find the views that currently show a book, by tag, after rows have been recycled,
	 * and as the anchor of the delete confirmation popup.
	 */
	private ListView listView;
	/**
	 * The constructor keeps the caller's list reference, so removals and setDownloaded changes
	 * made here are seen by whoever built the adapter, and the reverse.
	 */
	private ArrayList<ShelfItem> bookinfoList = new ArrayList<ShelfItem>();
	private Context context = null;
	private DBHelper helper = null;
	private LayoutInflater inflater;
	/**
	 * Passed back unchanged in the shelf update broadcast so the receiver can tell which shelf
	 * list sent it.
	 */
	private int which = 0;
	public static String handle_more = "handle_more";
	
	public ShelfListAdapter(ListView listView, ArrayList<ShelfItem> bookinfoList,
			Context context, int which)
	{
		this.listView = listView;
		this.bookinfoList = bookinfoList;
		this.context = context;
		this.helper = DBHelper.getInstance();
		this.which = which;
		// context must be an Activity, because the inflater, overridePendingTransition and
		// BookDownloadManager.download all cast it.
		inflater = ((Activity) context).getLayoutInflater();
	}

	@Override
	public int getCount()
	{
		return bookinfoList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return bookinfoList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they shift for every item after one that is removed.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewCache viewCache;
		
		// Row recycling: a new row view gets a ViewCache stored as its tag, and a reused one hands
		// back the cache it already has, so each widget is looked up only once per row view.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_item_shelf, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else
		{
			viewCache = (ViewCache) convertView.getTag();
		}
		
		// Final copy for the listeners and update job below. It is the position at bind time and
		// can go stale once earlier items are removed.
		final int pos = position;
		
		final ShelfItem item = bookinfoList.get(position); // 获取当前项的具体的数据
		
		//---------
		ImageView book_covert_iv = viewCache.getBook_covert_iv();  //封面
		ImageView book_update_iv = viewCache.getBook_update_iv();  //更新标记
		TextView local_book_name_tv = viewCache.getLocal_book_name_tv();  //TXTbook_name
		TextView book_name_tv = viewCache.getBook_name_tv();  //bookname
		TextView book_author_tv = viewCache.getBook_author_tv();  //bookauthor
		TextView progress_tv = viewCache.getProgress_tv();  //book-progress
		DotProgressBar read_progressbar = viewCache.getRead_progressbar();
		Button btn_update = viewCache.getBtn_update(); //更新/下载
		Button btn_comment = viewCache.getBtn_comment();//评论
		Button btn_detail = viewCache.getBtn_detail();//简介
		final Button btn_delete = viewCache.getBtn_delete();//删除delete
		
		final LinearLayout layout_handle_more = viewCache.getLayout_handle_more();//handle
		// These three tags let a click find the views that show this book now: the item on the
		// clickable area, cover url plus name on the arrow image, and name plus cover url on the
		// action bar. The two string orders keep the image tag and the bar tag apart for
		// findViewWithTag.
		layout_handle_more.setTag(item);
		final ImageView handle_more_iv = viewCache.getHandle_more_iv();
		handle_more_iv.setTag(item.getCoverUrl() + item.getName());
		final LinearLayout layout_book_handle = viewCache.getLayout_book_handle();
		layout_book_handle.setTag(item.getName() + item.getCoverUrl());
		RelativeLayout layout_downloading = viewCache.getLayout_downloading();//download
		TextView tv_loading = viewCache.getLoading_tv();
		ProgressBar progressBar = viewCache.getLoading_progressBar();
		//---------------------
		
		book_covert_iv.setBackgroundResource(R.drawable.bg_book_default_empty);
		
		// Rows are recycled, so views whose state depends on the book are reset here and then set
		// below for this item.
		local_book_name_tv.setVisibility(View.GONE);
		book_update_iv.setVisibility(View.GONE);
		
		// Toggles this book's action bar with a 60 dp height animation and records the open state
		// in the item, so getView can restore it when the row is bound again.
		layout_handle_more.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				final ShelfItem tempItem = (ShelfItem) layout_handle_more.getTag();
				LinearLayout layout = null;
				ImageView imageView = null;
				if (tempItem != null) 
				{
					// The views are looked up by tag instead of using the captured ones, because
					// this row view may have been recycled to another book since it was bound. The
					// captured views are only the fallback.
					layout = (LinearLayout) listView.findViewWithTag(tempItem.getName() + tempItem.getCoverUrl());
					imageView = (ImageView) listView.findViewWithTag(tempItem.getCoverUrl() + tempItem.getName());
				}
				if (layout == null) 
				{
					layout = layout_book_handle;
				}
				if (imageView == null) 
				{
					imageView = handle_more_iv;
				}
				if (layout.getVisibility() == View.GONE) // 之前隐藏
				{
					item.setMore(true);
					imageView.setBackgroundResource(R.drawable.ic_book_cancel);
					LinearLayoutAnimation animation = new LinearLayoutAnimation(layout, true, AppUtils.dip2px(context, 60));
					layout.startAnimation(animation);
					// When opening, the bar is made visible as soon as the animation starts, so
					// the growing height can be seen.
					animation.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation arg0) {
							LinearLayout layout = null;
							if (tempItem != null) 
							{
								layout = (LinearLayout) listView.findViewWithTag(tempItem.getName() + tempItem.getCoverUrl());
							}
							if (layout == null) 
							{
								layout = layout_book_handle;
							}
							layout.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {

						}

						@Override
						public void onAnimationEnd(Animation arg0) {

						}
					});
				} else { // 之前显示
					item.setMore(false);
					imageView.setBackgroundResource(R.drawable.ic_book_handle);
					// When closing, the bar is set to GONE only in onAnimationEnd, after the
					// collapse has played.
					final LinearLayoutAnimation animation = new LinearLayoutAnimation(layout, false, AppUtils.dip2px(context, 60));
					layout.setAnimation(animation);
					animation.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation arg0) {

						}

						@Override
						public void onAnimationEnd(Animation arg0) {

							LinearLayout layout = (LinearLayout) listView.findViewWithTag(tempItem.getName() + tempItem.getCoverUrl());
							if (layout == null) 
							{
								layout = layout_book_handle;
							}
							layout.setVisibility(View.GONE);
						}
					});
				}
			}
		});
		
		// Restores the open state without animation: the bar is shown at the same 60 dp that the
		// animation is given.
		if (item.isMore()) 
		{
			layout_book_handle.setVisibility(View.VISIBLE);
			handle_more_iv.setBackgroundResource(R.drawable.ic_book_cancel);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout_book_handle.getLayoutParams();
			layoutParams.height = AppUtils.dip2px(context, 60);
			layout_book_handle.setLayoutParams(layoutParams);
			layout_book_handle.requestLayout();
		} else {
			layout_book_handle.setVisibility(View.GONE);
			handle_more_iv.setBackgroundResource(R.drawable.ic_book_handle);
		}
		
		book_name_tv.setText(item.getName());
		// Enabled again on every bind. The external and downloaded branches below then disable
		// what the book does not support.
		btn_update.setEnabled(true);
		btn_comment.setEnabled(true);
		btn_detail.setEnabled(true);
		
		final int external = item.getExternal(); // 1 本地书，0 远程书，2 在线缓存书
		if (external == 1) // 本地书
		{
			Bitmap bm = ImageDownLoader.getInstance().loadImage(R.drawable.bg_book_default_empty);
			book_covert_iv.setImageBitmap(bm);
			
			book_author_tv.setText("本地图书");
			local_book_name_tv.setText(item.getName());
			local_book_name_tv.setVisibility(View.VISIBLE);
			
			btn_update.setEnabled(false);
			btn_comment.setEnabled(false);
			btn_detail.setEnabled(false);
			
			// Local progress is cur_pos over the text count. For example, 250 of 1000 gives 0.25,
			// Float.toString(25.0) is "25.0", and the label reads 25.0%. Longer strings are cut to
			// four characters, so 1 of 3 shows "33.3".
			float percentage = (float)item.getCurPos() / (float)item.getTxtnum();
			String str_temp = Float.toString(percentage*100);
			if (str_temp.length() >= 4) 
			{
				str_temp = str_temp.substring(0, 4);
			}
			
			progress_tv.setText(str_temp+"%");
			if (read_progressbar != null) 
			{
				read_progressbar.setPercentage(percentage);
			}
		} else { // 远程书
			book_author_tv.setText(item.getAuthor());
			
			// Only a book flagged as updated keeps the update button enabled here. The downloaded
			// switch below enables it again for state 0, and the cache case always does.
			if (item.getUpdateFlag() == 1) //有更新
			{
				book_update_iv.setVisibility(View.VISIBLE);
			} else { //无更新
				btn_update.setEnabled(false);
			}
			if (external == 2) 
			{
				book_update_iv.setVisibility(View.VISIBLE);
				book_update_iv.setBackgroundResource(R.drawable.ic_book_online);
			}
			
			// The stored reading progress is treated as a fraction, like the local case, and
			// formatted the same way.
			if (external == 0) 
			{
				// 查询进度
				float percentage = helper.queryInReadPertg(item.getBookid());
				String str_temp = Float.toString(percentage*100);
				if (str_temp.length() >= 4) 
				{
					str_temp = str_temp.substring(0, 4);
				}
				progress_tv.setText(str_temp+"%");
				if (read_progressbar != null) 
				{
					read_progressbar.setPercentage(percentage);
				}
			} else if (external == 2) // 缓存进度
			{
				// Cache progress is treated as already in percent: it is shown as is and divided
				// by 100 for the bar, so 42.0 shows "42.0%" and sets 0.42.
				float percentage = helper.queryOnlineBookPro(item.getBookid());
				progress_tv.setText(percentage+"%");
				if (read_progressbar != null) 
				{
					read_progressbar.setPercentage(percentage/100);
				}
			}
			
			// 更新封面
			String cover_url = item.getCoverUrl();
			// Remote and cached books load their cover from cover_url, with the default cover
			// drawable given as the placeholder.
			ImageDownLoader.loadImage(cover_url, book_covert_iv, R.drawable.bg_book_default);
		}
		
		final int downloaded = item.getDownloaded(); //是否下载完成 downloaded 0未下载 1下载完成 2刚开始下载 3下载中
		
		// The downloaded state picks the button label and whether the download strip replaces the
		// action arrow: state 2 shows an indeterminate bar and state 3 a determinate one.
		if (downloaded == 1) //完成
		{
			btn_update.setText("更新");
			layout_downloading.setVisibility(View.GONE);
			handle_more_iv.setVisibility(View.VISIBLE);
		} else if (downloaded == 0) //未下载
		{
			btn_update.setText("下载");
			btn_update.setEnabled(true);
			layout_downloading.setVisibility(View.GONE);
			handle_more_iv.setVisibility(View.VISIBLE);
		} else if (downloaded == 2) //刚开始下载 btn不可用
		{
			btn_update.setText("下载");
			btn_update.setEnabled(false);
			
			handle_more_iv.setVisibility(View.GONE);
			layout_downloading.setVisibility(View.VISIBLE);
			
			progressBar.setIndeterminate(true);
			tv_loading.setText(context.getString(R.string.downloading));
		} else if (downloaded == 3) //下载中
		{
			btn_update.setText("下载");
			btn_update.setEnabled(false);
			
			handle_more_iv.setVisibility(View.GONE);
			layout_downloading.setVisibility(View.VISIBLE);
			
			// getDownlading is a fraction: 0.456 gives a label of "45.6%" and a bar progress of
			// (int)45.6 = 45.
			String str_temp = Float.toString(item.getDownlading()*100);
			if (str_temp.length() >= 4) 
			{
				str_temp = str_temp.substring(0, 4);
			}
			tv_loading.setText(str_temp+"%");
			
			progressBar.setIndeterminate(false);
			progressBar.setProgress((int)(item.getDownlading()*100));
		} 
		
		// Cache books override the label and re-enable the button whatever their downloaded state,
		// because a press opens the offline cache screen instead.
		if (external == 2) // 缓存
		{
			btn_update.setText(R.string.cache);
			btn_update.setEnabled(true);
		}
		
		//---
		final String bookid = item.getBookid();
		final String name = item.getName();
		final String cover_url = item.getCoverUrl();
		// 更新
		btn_update.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The action depends on the kind fixed at bind time: cache opens OffLineCache,
				// local passes id, cover url and name to ShelfView.downloadWebBook, and remote
				// downloads or updates depending on the downloaded state.
				if (external == 2) 	//缓存
				{
					Intent intent = new Intent();
					intent.putExtra("bookid", bookid);
					intent.putExtra("name", name);
					intent.setClass(context, OffLineCache.class);
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(R.anim.my_scale_action,
							R.anim.my_alpha_action);
					notifyDataSetChanged();
				} else if (external == 1) // 书架更新，为本地小说
				{
					ShelfView.downloadWebBook(context,bookid, cover_url, name);
					notifyDataSetChanged();
				} else if (external == 0) //远程书 更新、下载
				{
					if (downloaded == 0) // 下载
					{
						// Starting a download goes through handler_downloadBook, so
						// BookDownloadManager.download runs from that handler after this click
						// returns. The item is marked state 2 at once, so the refresh at the end
						// of this listener shows the indeterminate strip and disables the button
						// against a second press.
						MyDialogs.ShowTipDialog(context, 2,"正在下载中...  下载完毕，我会通知你的/smile67", Toast.LENGTH_SHORT);

						Bundle b = new Bundle();
						b.putString("bookid", bookid);
						Message msg = new Message();
						msg.setData(b);
						handler_downloadBook.sendMessage(msg);
						
						item.setDownloaded(2);
						bookinfoList.set(pos, item);
					} else if (downloaded == 1) // 更新
					{
						MyDialogs.ShowTipDialog(context, 2,"正在更新中...  更新完毕，我会通知你的/smile67", Toast.LENGTH_SHORT);
						
						// An update runs off the UI thread. It asks the server for chapters after
						// the local count, registers and downloads each one, and reports through
						// handler_update_result.
						ThreadPoolUtils.execute(new Runnable()
						{
							public void run()
							{
								// The shared fields showerror and updatetxtnum are
								// reset and filled inside this block. The lock keeps two update
								// jobs from running this block at the same time.
								synchronized(lock)
								{
									int result = 1;// 更新结果，0表示成功，1表示失败, 2 表示不更新了
									showerror = false;
									
									int txtnum = 0;
									if (helper != null) 
									{
										txtnum = helper.getBookTxtNum(bookid);
									}
									// Without a stored chapter count there is nothing to compare
									// against, so the update is reported as failed and no request
									// is made.
									if (txtnum == 0) 
									{
										result = 1;
									} else {
										final int txtnum_temp = txtnum;
										// The server is sent the current chapter count so it can
										// reply with the chapters that follow it.
										String url = Config.REQUEST_URL + "book_update.php?bookid="
												+ bookid + "&txtnum=" + txtnum;
										String data = null;
										try
										{
											data = HttpRequest.getResultForHttpGet(url, 5);
											// A response equal to "failed" skips parsing, so
											// result stays 1 and a failure tip is posted. Any
											// errCode other than 0 or 5 also leaves result at 1.
											if (!data.equals("failed")) 
											{
												JSONObject jsonobj = new JSONObject(data);
												/**
												{
								   				"errCode":0, 0表示成功，5表示不再更新
								   				"data":
								   				       [
								   				           {"txt_order":"1",
								   				          "url":"txt/51/1.txt"},
								   				          ...
								   				        ]
												}
												*/
												int errCode = jsonobj.getInt("errCode");
												if (errCode == 0) //有更新
												{
													result = 0;
													JSONArray jsonarray = jsonobj.getJSONArray("data");
													// Finished chapters of this update are counted
													// against this number, and the update finishes only
													// when the two are equal. With an empty data array,
													// result stays 0, no download starts and no message
													// is posted.
													updatetxtnum = jsonarray.length();
													// total and done belong to this job, so each chapter
													// callback reports its own count. With 3 new
													// chapters on a book of 50, the callbacks send
													// updatenum 1, 2 and 3 with updatetxtnum 3 and
													// txtnum 53, and only the third one completes the
													// update.
													final int total = updatetxtnum;
													final AtomicInteger done = new AtomicInteger(0);
													JSONObject jsondata;
													String txtorder;
													String txturl;
													
													for (int i = 0; i < updatetxtnum; i++)
													{
														jsondata = (JSONObject)jsonarray.opt(i);
														txtorder = jsondata.getString("txt_order");
														txturl = jsondata.getString("url");
														
														int order = 0;
														try
														{
															order = Integer.parseInt(txtorder);
															//删除数据库中记录没有下载成功的
															if (helper != null) 
															{
																// An earlier row for the same order is removed
																// before a fresh row with downloaded 0 is inserted,
																// so repeating an update does not leave two rows for
																// one chapter.
																helper.delBookTxtOrder(bookid, order);
															}
															
															ContentValues values = new ContentValues();
															values.put("bookid", bookid); //bookid
															values.put("txt_order", order); //txt_order
															values.put("txt_url", txturl); //txt_url
															values.put("downloaded", 0); //downloaded
															values.put("cur_pos", 0); //cur_pos
															values.put("size", 0); //size
															//将数据存入数据库
															if (helper != null) 
															{
																helper.insertBookTxt(values);
															}
															
															// Each chapter has its own MyDownloadTxtFile. Its
															// callbacks read the captured total and done rather
															// than the shared updatetxtnum, which the next
															// update job resets.
															MyDownloadTxtFile myDownload = new MyDownloadTxtFile(bookid, order, txturl);
															myDownload.setRetListener(new MyDownloadTxtFile.RetListener() {
																
																@Override
																public void downloaded(String bookid, int txt_order, int size) 
																{
																	// The chapter row gets its size. A success message
																	// then carries everything the handler needs to
																	// finish the update once the counts match.
																	if (helper != null) 
																	{
																		helper.updateBookTxt(bookid, txt_order, size);
																	}
																	
																	Bundle b = new Bundle();
																	b.putInt("state", 0); //表示成功
																	b.putString("name", name);
																	b.putString("bookid", bookid);
																	b.putInt("txtnum", total+txtnum_temp);
																	b.putInt("pos", pos);
																	b.putInt("updatenum", done.incrementAndGet());
																	b.putInt("updatetxtnum", total);
																	Message msg = new Message();
																	msg.setData(b);
																	handler_update_result.sendMessage(msg);
																}
																
																@Override
																public void downloadError() {
																	// A failed chapter posts its own failure tip while
																	// the others continue. done then never reaches
																	// total, so the book keeps its update flag and its
																	// old chapter count.
																	showerror = true;
																	Bundle b = new Bundle();
																	b.putInt("state", 1); //表示失败 downloadError
																	b.putString("name", name);
																	Message msg = new Message();
																	msg.setData(b);
																	handler_update_result.sendMessage(msg);
																}
															});
															myDownload.start();
														} catch (NumberFormatException e)
														{
															// A non-numeric txt_order stops the loop with result
															// 1, which posts a failure tip. Chapters already
															// started keep downloading and reporting.
															result = 1;
															break;
														}
													}
												} else if (errCode == 5) // 不更新了
												{
													// errCode 5 ends updates for this book: the flag is
													// cleared, and state 2 shows the user the success
													// tip.
													result = 2;
													if (helper != null) 
													{
														helper.cancelBookUpdateFlag(bookid);
													}
												}
											}
										} catch (JSONException e)
										{
											result = 1;
											e.printStackTrace();
										}
									}
									
									//需要更新handler_update_result，将状态传过去
									if (result != 0) 
									{
										// Every outcome except result 0 reports here. With result
										// 0, the per-chapter messages report instead.
										Bundle b = new Bundle();
										b.putInt("state", result); //表示失败
										b.putString("name", name);
										Message msg = new Message();
										msg.setData(b);
										handler_update_result.sendMessage(msg);
									}
								}
							}
						});
					}
					// The refresh shows a download started above as state 2 right away. An update
					// changes nothing visible until its handler refreshes.
					notifyDataSetChanged();
				}
			}
		});
		
		// Opens the comment screen for this book with the same scale and alpha transition as the
		// other screens.
		btn_comment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				intent.putExtra("bookid", bookid);
				intent.putExtra("name", name);
				intent.setClass(context, WriteBookComment.class);
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.my_scale_action,
						R.anim.my_alpha_action);
				notifyDataSetChanged();
			}
		});
		
		btn_detail.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Opens the detail screen, which needs only the bookid.
				Intent intent = new Intent();
				intent.putExtra("bookid", bookid);
				intent.setClass(context, BookDetail.class);
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.my_scale_action,
						R.anim.my_alpha_action);
				notifyDataSetChanged();
			}
		});
		
		// 删除
		final String path = item.getCoverUrl();
		// For local books, path (the cover-url field) is the key passed to deleteLocalBook and
		// delBookMarkAll. Other books are keyed by bookid.
		btn_delete.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				notifyDataSetChanged();
				
				// The confirmation is a popup inflated from dialog_confirm, 20 px narrower than
				// the screen and 180 dp tall, centred over the list.
				LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService
			               (Context.LAYOUT_INFLATER_SERVICE);
			    View view = layoutInflater.inflate(R.layout.dialog_confirm, null);

			    WindowManager windowmanager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
			    DisplayMetrics outMetrics = new DisplayMetrics(); 
			    windowmanager.getDefaultDisplay().getMetrics(outMetrics);
			    
			    int width = outMetrics.widthPixels; //屏幕宽带  
			    int view_height = AppUtils.dip2px(context, 180);
			    final PopupWindow dropdown_menu = new PopupWindow(view, width-20, view_height);
			    //下拉菜单隐藏当前布局系列使能，下拉菜单将获取键盘焦点并且能够响应点击事件  
			    dropdown_menu.setOutsideTouchable(true);
			    dropdown_menu.setFocusable(true);
			    // PopupWindow needs a background drawable for outside touches and the back key to
			    // dismiss it. An empty BitmapDrawable provides one without drawing anything.
			    dropdown_menu.setBackgroundDrawable(new BitmapDrawable());  
			    dropdown_menu.setAnimationStyle(-1);  
			    //显示下拉菜单  
			    dropdown_menu.showAtLocation(listView, Gravity.CENTER, 0, 0);
					
			    TextView title_tv = (TextView) view.findViewById(R.id.dialog_title_tv);
			    TextView content_tv = (TextView) view.findViewById(R.id.dialog_content_tv);
			    title_tv.setText("提示");
			    if (external == 1) 
				{
					content_tv.setText("确认将\""+name+"\"移除书架吗？");
				} else {
					content_tv.setText("确认要删除图书《"+name+"》吗？");
				}
			    //确认按钮  
			    Button retry_ok_btn = (Button) view.findViewById(R.id.btn_ok);
			    retry_ok_btn.setOnClickListener(new OnClickListener() {  
			        @Override  
			        public void onClick(View v) {
			        	dropdown_menu.dismiss();

			        	// error starts at -1 and becomes 0 only on success. Anything else shows
			        	// the failure tip, keeps the item and sends no broadcast.
			        	int error = -1;
						if (external == 1) 
						{
							// A local entry always counts as removed: error becomes 0 whether or
							// not deleteLocalBook succeeded. Bookmarks and the system download are
							// cleaned up only when it did. bookid is tried as a DownloadManager
							// id, and a non-numeric id is ignored.
							if (helper.deleteLocalBook(path)) 
							{
								//删除数据库中该txt的标记信息
								helper.delBookMarkAll(path);
								
								DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
								try
								{
									manager.remove(Long.parseLong(bookid));
								} catch (NumberFormatException e)
								{
								}
							}
							
							error = 0;
						} else {
							
							// For other books, the database rows are deleted on this thread first.
							// Chapter files are removed in the background only after that
							// succeeds.
							if (helper.deleteBook(bookid)) 
							{
								error = 0;
								//删除数据库中该txt的标记信息
								helper.delBookMarkAll(bookid);
								//删除缓存部分
								if (external == 2) 
								{
									helper.delOnlineReadItem(bookid);
								}
							}
							
							
							if (error == 0)
							ThreadPoolUtils.execute(new Runnable() {
								public void run() 
								{
									if (external == 0) 
									{
										// 删除远程书籍章节txt文件
										Cursor cursor = helper.queryBookTxtDownload(bookid);
										
										// A missing or empty cursor means there are no chapter
										// files to delete, so the job closes whatever it got and
										// returns early.
										if (cursor == null || cursor.getCount() == 0) 
										{
											if (cursor != null) 
											{
												cursor.close();
											}
											return;
										}
										
										cursor.moveToFirst();
										String txt_url = null;
										
										// Each chapter row's txt_url is mapped through
										// FileUtils.getTxtPath to a file and deleted. The chapter
										// rows are dropped after the cursor is closed.
										while (!cursor.isAfterLast()) {
											txt_url = cursor.getString(cursor.getColumnIndex("txt_url"));
											if (txt_url != null) 
											{
												File f = new File(FileUtils.getTxtPath(txt_url));
												if (f != null) 
												{
													f.delete();
												}
											}
											cursor.moveToNext();
										}
										cursor.close();
										
										helper.deleteBookTxt(bookid);
									} else if (external == 2) 
									{
										helper.delChapter(bookid);
										// Cached online books keep their chapters in a directory
										// named by bookid under the txt directory, and the whole
										// directory is removed.
										String path = FileUtils.getTxtDir() + bookid+"/";
										AppUtils.delAllFile(path);
									}
								}
							});
						}
						
						if (error != 0) 
						{
							String str_tip = "亲，图书《" + name + "》删除失败了。你再试试吧！";
							MyDialogs.ShowTipDialog(context, 2,str_tip, Toast.LENGTH_SHORT);
						}
						// pos is the bind-time position. The removal is wrapped so that an
						// out-of-range index does not stop the refresh and broadcast that follow.
						try
						{
							if (error == 0)
								bookinfoList.remove(pos); // 从列表中按照position将该项移除
						} catch (Exception e)
						{
						}
						notifyDataSetChanged();
						
						// Listeners for this action reload their shelves, and which tells them the
						// source list.
						if (error == 0) 
						{
							Intent intent = new Intent();
							intent.setAction("com.shelf.action.update.broadcast");
							intent.putExtra("which", which);
							context.sendBroadcast(intent);
						}
			        }  
			    });
			    //取消按钮  
			    Button retry_ok_cancel = (Button) view.findViewById(R.id.btn_cancel);
			    retry_ok_cancel.setOnClickListener(new OnClickListener() {  
			        @Override  
			        public void onClick(View v) {
			        	dropdown_menu.dismiss();
			        }  
			    });
			}
		});

		return convertView;
	}
	
	private Object lock = new Object();
	
	/**
	 * Created with the no-argument constructor, so it handles messages on the looper of the thread
	 * that built the adapter. The download click posts here with the bookid in the message data.
	 */
	private Handler handler_downloadBook = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			String bookid = msg.getData().getString("bookid");
			BookDownloadManager.download((Activity)context, bookid);
		}
	};
	
	/**
	 * Each update job sets this to its chapter count and uses it to size its loop. Callbacks keep
	 * their own copy of the count.
	 */
	private int updatetxtnum = 0;
	/**
	 * Reset at the start of each update job and set by any chapter download error.
	 */
	private boolean showerror = false;
	
	/**
	 * Turns update reports into tips, database writes and list refreshes on the adapter's looper.
	 * State 0 is one finished chapter, 1 a failure, and 2 an update the server has ended.
	 */
	private Handler handler_update_result = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Bundle b = msg.getData();
			int state = b.getInt("state");
			String name = b.getString("name");
			if (state == 0) 
			{
				// Each message carries the finished-chapter count of its own update, so updates of
				// different books do not mix. The chapter count is written and the flag cleared
				// only once every chapter has arrived.
				if (b.getInt("updatenum") == b.getInt("updatetxtnum")) 
				{
					String bookid = b.getString("bookid");
					int txtnum = b.getInt("txtnum");
					int pos = b.getInt("pos");
					
					if (helper != null) 
					{
						// The new chapter count (old plus new) is stored and the update flag
						// cleared in the database before the in-memory item is changed.
						helper.updateBookTxtNum(bookid, txtnum);
						helper.cancelBookUpdateFlag(bookid);
						// pos was captured when the row was bound. The list may have shrunk since,
						// for example after a delete, so the item is updated only if the position
						// still holds this book.
						if (pos < getCount() && bookid.equals(bookinfoList.get(pos).getBookid())) 
						{
							ShelfItem temp = (ShelfItem)bookinfoList.get(pos);
							temp.setUpdateFlag(0);
							bookinfoList.set(pos, temp);
							notifyDataSetChanged();
						}
						
						
						// The success tip and the shelf broadcast are sent only on this final
						// chapter message, once per completed update.
						MyDialogs.ShowTipDialog(context, 2,"亲，图书《" + name + "》更新成功了。/smile13", Toast.LENGTH_SHORT);
						Intent intent = new Intent();
						intent.setAction("com.shelf.action.update.broadcast");
						intent.putExtra("which", which);
						context.sendBroadcast(intent);
					} else {
						MyDialogs.ShowTipDialog(context, 2,"亲，图书《" + name + "》更新失败了，你再试试吧！/smile21", Toast.LENGTH_SHORT);
					}
				}
			} else if (state == 1) 
			{
				MyDialogs.ShowTipDialog(context, 2,"亲，图书《" + name + "》更新失败了，你再试试吧！/smile21", Toast.LENGTH_SHORT);
			} else if (state == 2) 
			{
				MyDialogs.ShowTipDialog(context, 2,"亲，图书《" + name + "》更新成功了。/smile13", Toast.LENGTH_SHORT);
			}
		}
	};
	
	/**
	 * Holds one row view and looks up each child widget on first use, keeping it for later binds
	 * of the same row view.
	 */
	class ViewCache{ 
        private View baseView; 
        //-------------
        private ImageView book_covert_iv = null;  		//封面
        private ImageView book_update_iv = null;    //更新标记
        private TextView local_book_name_tv = null;  //TXTbook_name
        private TextView book_name_tv = null;   //bookname
        private TextView book_author_tv = null;   //bookauthor
        private TextView progress_tv = null;  //book-progress
        private DotProgressBar read_progressbar = null; //爱心进度条
        private Button btn_update = null;  //更新/下载
        private Button btn_comment = null; //评论
        private Button btn_detail = null; //简介
        private Button btn_delete = null; //delete
        
        private LinearLayout layout_handle_more = null;
        private ImageView handle_more_iv = null;
        
        private LinearLayout layout_book_handle = null;
        
        //downloading
        private RelativeLayout layout_downloading = null;
        private TextView tv_loading = null;
        private ProgressBar progressbar_loading = null;
        
        public int position;
        //==========================================
       
        public ViewCache(View baseView) 
        { 
            this.baseView = baseView; 
        } 
        
        public ImageView getBook_covert_iv()
        {
        	if (book_covert_iv == null) 
        	{
        		book_covert_iv = (ImageView) baseView.findViewById(R.id.book_covert_iv);
			}
        	return book_covert_iv;
        }
        
        public ImageView getBook_update_iv()
        {
        	if (book_update_iv == null) 
        	{
        		book_update_iv = (ImageView) baseView.findViewById(R.id.book_update_iv);
			}
        	return book_update_iv;
        }
        
        public TextView getLocal_book_name_tv()
        {
        	if (local_book_name_tv == null) 
        	{
        		local_book_name_tv = (TextView) baseView.findViewById(R.id.local_book_name_tv);
			}
        	return local_book_name_tv;
        }
        
        public TextView getBook_name_tv()
        {
        	if (book_name_tv == null) 
        	{
        		book_name_tv = (TextView) baseView.findViewById(R.id.book_name_tv);
			}
        	return book_name_tv;
        }
        
        public TextView getBook_author_tv()
        {
        	if (book_author_tv == null) 
        	{
        		book_author_tv = (TextView) baseView.findViewById(R.id.book_author_tv);
			}
        	return book_author_tv;
        }
        
        public TextView getProgress_tv()
        {
        	if (progress_tv == null) 
        	{
        		progress_tv = (TextView) baseView.findViewById(R.id.progress_tv);
			}
        	return progress_tv;
        }
        
        public DotProgressBar getRead_progressbar()
        {
        	if (read_progressbar == null) 
        	{
        		read_progressbar = (DotProgressBar) baseView.findViewById(R.id.read_progressbar);
			}
        	return read_progressbar;
        }
        
        public Button getBtn_update()
        {
        	if (btn_update == null) 
        	{
        		btn_update = (Button) baseView.findViewById(R.id.btn_update);
			}
        	return btn_update;
        }
        
        public Button getBtn_comment()
        {
        	if (btn_comment == null) 
        	{
        		btn_comment = (Button) baseView.findViewById(R.id.btn_comment);
			}
        	return btn_comment;
        }
        
        public Button getBtn_detail()
        {
        	if (btn_detail == null) 
        	{
        		btn_detail = (Button) baseView.findViewById(R.id.btn_detail);
			}
        	return btn_detail;
        }
        
        public Button getBtn_delete()
        {
        	if (btn_delete == null) 
        	{
        		btn_delete = (Button) baseView.findViewById(R.id.btn_delete);
			}
        	return btn_delete;
        }
        
        public LinearLayout getLayout_handle_more()
        {
        	if (layout_handle_more == null) 
        	{
        		layout_handle_more = (LinearLayout) baseView.findViewById(R.id.layout_handle_more);
			}
        	return layout_handle_more;
        }
        
        public ImageView getHandle_more_iv()
        {
        	if (handle_more_iv == null) 
        	{
        		handle_more_iv = (ImageView) baseView.findViewById(R.id.handle_more_iv);
			}
        	return handle_more_iv;
        }
        
        public LinearLayout getLayout_book_handle()
        {
        	if (layout_book_handle == null) 
        	{
        		layout_book_handle = (LinearLayout) baseView.findViewById(R.id.layout_book_handle);
			}
        	return layout_book_handle;
        }
        
        public RelativeLayout getLayout_downloading()
        {
        	if (layout_downloading == null) 
        	{
        		layout_downloading = (RelativeLayout) baseView.findViewById(R.id.layout_downloading);
			}
        	return layout_downloading;
        }
        
        public TextView getLoading_tv()
        {
			if (tv_loading == null) 
			{
				tv_loading = (TextView) baseView.findViewById(R.id.loading_tv);
			}
        	return tv_loading;
        }

        public ProgressBar getLoading_progressBar()
        {
			if (progressbar_loading == null) 
			{
				progressbar_loading = (ProgressBar) baseView.findViewById(R.id.downloading_progressBar);
			}
        	return progressbar_loading;
        }
    }
}

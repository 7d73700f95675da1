/*
 * Keeps one process-wide poller that fetches new chat messages on a background thread while the
 * user is logged in, started and stopped by a LoginManager listener. Each round it marks messages
 * read when their sender's conversation is open and shows tip dialogs for the two system accounts'
 * prefixed messages. It stores the rest through MessageDBHelper, then on the main thread tells the
 * weakly held listeners, sends a broadcast and plays a sound. Between rounds the thread waits on a
 * Condition with a fast or normal timeout, which setChatingMode, refreshChatMsg and stop can cut
 * short. Deletions and unread counts run on short-lived threads and report back through the
 * main-thread Handler.
 */
package com.garrenor.yuexinba.message;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.YueApplication;
import com.garrenor.yuexinba.login.LoginManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// 聊天消息接收任务!使用单例模式
public class ChatMsgTask
	{
		/**
		 * volatile so that the double-checked locking in getInstance publishes a fully built
		 * object.
		 */
		private static volatile ChatMsgTask instance;
		private Handler handler;
		private OnUnreadMsgCountListener onUnreadMsgCountListener;
		/**
		 * Listeners are held through WeakReference so a registered screen can be collected without
		 * unregistering; cleared entries are skipped when notifying.
		 */
		private ArrayList<WeakReference<OnReceivedNewMsgListener>> listerList;
		private MediaPlayer mediaPlayer;
		// 快速接收模式的间隔时间
		private int fastModeInternal = 6000;
		// 普通模式的间隔时间
		private int normalModeInternal = 20000;
		/**
		 * The poll thread holds objLock for its whole loop, so a second start cannot run its loop
		 * until the first thread has left it.
		 */
		private Object objLock = new Object();
		private Lock lock;
		/**
		 * Signalled to wake the poll thread early from its timed wait.
		 */
		private Condition confition;
		/**
		 * Sent with each fetch URL; it is empty when no conversation is open.
		 */
		private String curAccount = "";
		/**
		 * Accounts whose conversation is open. The set is guarded by this and created on the first
		 * setChatingMode with a non-empty account.
		 */
		private HashSet<String> chatAccountSet = null;
		private boolean isStopState = false;
		private boolean isFast = false;

		/**
		 * Polling runs only between login and logout: onLogin is the only caller of the private
		 * start, and onLogout ends the loop through stop.
		 */
		private LoginManager.OnLoginStateChangeListster onLoginStateChangeListster = new LoginManager.OnLoginStateChangeListster()
			{
				@Override
				public void onLogout()
					{
						stop();
					}

				@Override
				public void onLogin()
					{
						start();
					}
			};

		public static interface OnReceivedNewMsgListener
			{
				public void onReceived(String account, MessageItem item);

				public void onReceivedComplete();

			}

		public static interface OnUnreadMsgCountListener
			{
				public void onCount(int num);
			}

		/**
		 * The 6000 and 20000 ms interval defaults can be overridden through AppConfig. The
		 * constructor registers for login changes but does not start polling itself, and it posts
		 * a MessageUpdateCheck to the main thread.
		 */
		public ChatMsgTask()
			{
				fastModeInternal = AppConfig.getConfig("getMsgFastModeInternal", fastModeInternal);
				normalModeInternal = AppConfig.getConfig("getMsgNormalModeInternal", normalModeInternal);
				lock = new ReentrantLock();
				confition = lock.newCondition();
				handler = new Handler(Looper.getMainLooper());
				LoginManager.getInstance().registerOnLoginStateChangeListster(onLoginStateChangeListster);
				handler.post(new Runnable()
					{
						@Override
						public void run()
							{
								MessageUpdateCheck.check();
							}
					});
			}

		public static ChatMsgTask getInstance()
			{
				if (instance == null)
					{
						synchronized (ChatMsgTask.class)
							{
								if (instance == null)
									{
										instance = new ChatMsgTask();
									}
							}
					}
				return instance;
			}

		/**
		 * Marks account as open, switches to the fast interval and signals the poll thread so a
		 * fetch for this account starts at once. An empty account still switches to fast mode but
		 * is not added to the set.
		 */
		public void setChatingMode(String account)
			{
				if (!TextUtils.isEmpty(account))
					{
						synchronized (this)
							{
								if (chatAccountSet == null)
									{
										chatAccountSet = new HashSet<String>();
									}
								chatAccountSet.add(account);
							}
					}
				isFast = true;
				curAccount = account;
				lock.lock();
				try
					{
						confition.signalAll();
					}
				finally
					{
						lock.unlock();
					}
			}

		/**
		 * Goes back to the normal interval without signalling, so a wait already under way keeps
		 * its fast timeout.
		 */
		public void cancelChatingMode(String account)
			{
				synchronized (this)
					{
						if (!TextUtils.isEmpty(account) && chatAccountSet != null)
							{
								chatAccountSet.remove(account);
							}
					}
				curAccount = "";
				isFast = false;
			}

		/**
		 * Called from the poll thread and synchronized on this, like the set's writers.
		 */
		private synchronized boolean isChatAccount(String account)
			{
				return chatAccountSet != null && chatAccountSet.contains(account);
			}

		/**
		 * Wakes the poll thread for an immediate fetch without changing the mode.
		 */
		public void refreshChatMsg()
			{
				lock.lock();
				try
					{
						confition.signalAll();
					}
				finally
					{
						lock.unlock();
					}
			}

		private void start()
			{
				isStopState = false;
				new Thread()
					{
						@Override
						public void run()
							{
								synchronized (objLock)
									{
										while (!isStopState)
											{
												// When logged out, no request is made and the loop
												// only waits.
												if (AppUtils.isLogined())
													{
														String resultString = HttpRequest.getResultForHttpGet(UrlBuilder.makeGetChatMsgUrl(curAccount), 2);
														// A result equal to "failed" skips parsing for this
														// round.
														if (!"failed".equals(resultString))
															{
																final ArrayList<MessageItem> list = ParseManager.parseChatMsgList(resultString);
																if (list != null)
																	{
																		for (int i = 0; i < list.size(); i++)
																			{
																				MessageItem item = list.get(i);
																				// Messages from an open conversation are stored as
																				// read (1); all others are stored as unread (0).
																				if (isChatAccount(item.account))
																					{
																						item.readed = 1;
																					}
																				else
																					{
																						item.readed = 0;
																					}
																				String account = item.account;
																				if (account != null)
																					{
																						String content = item.content;
																						if (account.equals("yuexinbage") || account.equals("yuexinbamei"))
																							{
																								if (content != null)
																									{
																										// "/mestype1" is 9 characters, so substring(9)
																										// strips the prefix; "/mestype1Hi" becomes "Hi".
																										// Such a tip is shown and the item stays in the list
																										// for listeners, but it is never inserted into the
																										// database.
																										if (content.indexOf("/mestype1") == 0)
																											{
																												// type 1 for yuexinbage and 2 for yuexinbamei is
																												// passed to the tip dialog as who.
																												int type = 1;
																												content = content.substring(9, content.length());
																												item.content = content;
																												if (account.equals("yuexinbamei"))
																													{
																														type = 2;
																													}
																												showTips(type, 1, content);
																											}
																										else
																											{
																												if (content.indexOf("/mestype2") == 0)
																													{
																														// Only the local copy is stripped: item.content
																														// keeps its "/mestype2" prefix, which
																														// removeHealthTisMsg relies on to drop the item
																														// afterward. The tip shows only when
																														// Config.health_tip is on and
																														// AppUtils.TimeInterval20 accepts the item's time.
																														content = content.substring(9, content.length());
																														if (Config.health_tip && AppUtils.TimeInterval20(item.time))
																															{
																																int type = 1;
																																if (account.equals("yuexinbamei"))
																																	{
																																		type = 2;
																																	}
																																showTips(type, 2, content);
																															}
																													}
																												else
																													{
																														MessageDBHelper.getInstance().insertChatMesItem(item);
																													}
																											}
																									}
																								else
																									{
																										// A system-account message with null content is
																										// stored like any other.
																										MessageDBHelper.getInstance().insertChatMesItem(item);
																									}
																							}
																						else
																							{
																								MessageDBHelper.getInstance().insertChatMesItem(item);
																							}
																					}
																			}
																		// 健康提醒消息只弹出提示，不再通知界面
																		removeHealthTisMsg(list);

																		// Listener calls, broadcasts and the sound happen on
																		// the main thread. Completion and sound follow only
																		// when something is left after health tips were
																		// removed.
																		handler.post(new Runnable()
																			{
																				@Override
																				public void run()
																					{
																						for (int i = 0; i < list.size(); i++)
																							{
																								MessageItem item = list.get(i);
																								notifyMessage(item);
																								sendNewMesBroadcast(item);
																							}
																						if (list.size() > 0)
																							{
																								notifyComplete();
																								playSound();
																							}
																					}
																			});
																	}
															}
													}
												// Logged in or not, the loop waits before the next round.
														// The wait ends early on signalAll from
														// setChatingMode, refreshChatMsg or stop. An
														// interrupt is ignored and the loop re-checks
														// isStopState.
														lock.lock();
														try
															{
																if (isFast)
																	{
																		confition.await(fastModeInternal, TimeUnit.MILLISECONDS);
																	}
																else
																	{
																		confition.await(normalModeInternal, TimeUnit.MILLISECONDS);
																	}

															}
														catch (InterruptedException e)
															{

															}
														finally
															{
																lock.unlock();
															}
											}
									}
								super.run();
							}
					}.start();
			}

		/**
		 * Tells the reader (BookRead's MesBroadCastReciver) who wrote, so it can blink the
		 * sender's avatar: avatar "1" means avatar_url is an index into Config.avatar_icon, "0" a
		 * picture URL.
		 */
		private void sendNewMesBroadcast(MessageItem item)
			{
				// A null avatar also maps to "1".
				Bundle b = new Bundle();
				b.putString("account", item.account);
				b.putString("nickname", item.nickname);
				b.putString("avatar", item.avatar != null && item.avatar.startsWith("http") ? "0" : "1");
				b.putString("avatar_url", item.avatar);
				Intent intent = new Intent("com.chat.action.newmes.broadcast");
				intent.putExtra("MesItem", b);
				YueApplication.getAppContext().sendBroadcast(intent);
			}

		private void playSound()
			{
				// mes_voice 0 means silent, and a value n plays mes_voice_ids[n - 1], so 1 picks
				// the first sound. Any previous player is released first so at most one is held.
				if (Config.mes_voice > 0)
					{
						// 播放提示音
						if (mediaPlayer != null)
							mediaPlayer.release();
						// MediaPlayer.create returns null when the sound cannot be prepared, so
						// start is guarded.
						mediaPlayer = MediaPlayer.create(YueApplication.getAppContext(), Config.mes_voice_ids[Config.mes_voice - 1]);
						if (mediaPlayer != null)
							{
								mediaPlayer.start();
							}
					}
			}

		private void removeHealthTisMsg(ArrayList<MessageItem> list)
			{
				if (list != null)
					{
						// Walks backward so that remove(i) does not shift items not yet visited.
						for (int i = list.size() - 1; i >= 0; i--)
							{
								MessageItem item = list.get(i);
								String account = item.account;
								if (account != null)
									{
										String content = item.content;
										if (account.equals("yuexinbage") || account.equals("yuexinbamei"))
											{
												if (content != null && content.indexOf("/mestype2") == 0)
													{
														list.remove(i);
													}
											}
									}
							}
					}
			}

		/**
		 * Deletes on a new thread; listeners hear onReceivedComplete only when delChatMsg returns
		 * true.
		 */
		public void deleteMsgItem(final String account, final int id)
			{
				new Thread()
					{
						@Override
						public void run()
							{
								super.run();
								boolean isLast = MessageDBHelper.getInstance().delChatMsg(id, account);
								if (isLast)
									{
										notifyComplete();
									}
							}
					}.start();
			}

		/**
		 * Runs on a new thread; needNotify lets callers skip the listener round and the unread
		 * recount.
		 */
		public void deletePersonMsg(final String account, final boolean needNotify)
			{
				new Thread()
					{
						@Override
						public void run()
							{
								super.run();
								MessageDBHelper.getInstance().delPersonChatMsg(account);
								if (needNotify)
									{
										notifyComplete();
									}
							}
					}.start();
			}

		public void deletePersonContact(final String account, final boolean needNotify)
			{
				new Thread()
					{
						@Override
						public void run()
							{
								super.run();
								MessageDBHelper.getInstance().delPersonContact(account);
								if (needNotify)
									{
										notifyComplete();
									}
							}
					}.start();
			}

		/**
		 * Setting the flag before signalling lets a waiting loop wake and exit at its while check.
		 * A request already in progress finishes its round first.
		 */
		private void stop()
			{
				isStopState = true;
				lock.lock();
				try
					{
						confition.signalAll();
					}
				finally
					{
						lock.unlock();
					}
			}

		private void showTips(final int who, final int which, final String content)
			{
				handler.post(new Runnable()
					{
						@Override
						public void run()
							{
								if (content != null)
									{
										int show_time = 0;
										// Display time grows with text length: a 25-character tip
										// lasts (25/11+1)*1000 = 3000 ms when which is 1, and
										// (25/9+3)*1000 = 5000 ms otherwise.
										if (which == 1)
											{
												show_time = (content.length() / 11 + 1) * 1000;
											}
										else
											{
												show_time = (content.length() / 9 + 3) * 1000;
											}
										MyDialogs.ShowTipDialog2(YueApplication.getAppContext(), who, content, show_time);
									}
							}
					});
			}

		/**
		 * Registration compares by identity and ignores a listener already present; cleared
		 * references are not pruned here.
		 */
		public void registerOnReceivedNewMsgListster(OnReceivedNewMsgListener onReceivedNewMsgListener)
			{
				if (listerList == null)
					{
						listerList = new ArrayList<WeakReference<OnReceivedNewMsgListener>>();
					}
				boolean exist = false;
				for (int i = listerList.size() - 1; i >= 0; i--)
					{
						WeakReference<OnReceivedNewMsgListener> weakRef = listerList.get(i);
						OnReceivedNewMsgListener listener = weakRef.get();
						if (listener == onReceivedNewMsgListener)
							{
								exist = true;
							}
					}
				if (!exist)
					{
						listerList.add(new WeakReference<OnReceivedNewMsgListener>(onReceivedNewMsgListener));
					}
			}

		/** Stops telling a listener, as a screen does when it is destroyed. */
		public void unregisterOnReceivedNewMsgListster(OnReceivedNewMsgListener onReceivedNewMsgListener)
			{
				if (listerList != null)
					{
						for (int i = listerList.size() - 1; i >= 0; i--)
							{
								if (listerList.get(i).get() == onReceivedNewMsgListener)
									{
										listerList.remove(i);
									}
							}
					}
			}

		/**
		 * Delivery walks the list from the end, so the listener registered last is told first; a
		 * null item reaches no listener.
		 */
		public void notifyMessage(final MessageItem item)
			{
				handler.post(new Runnable()
					{
						@Override
						public void run()
							{
								if (listerList != null)
									{
										for (int i = listerList.size() - 1; i >= 0; i--)
											{
												WeakReference<OnReceivedNewMsgListener> weakRef = listerList.get(i);
												OnReceivedNewMsgListener listener = weakRef.get();
												if (listener != null)
													{
														if (item != null)
															listener.onReceived(item.account, item);
													}
											}
									}
							}
					});
			}

		/**
		 * After the listeners, the unread count is refreshed, so each completion ends with an
		 * onCount call if a count listener is set.
		 */
		public void notifyComplete()
			{
				handler.post(new Runnable()
					{
						@Override
						public void run()
							{
								if (listerList != null)
									{
										for (int i = listerList.size() - 1; i >= 0; i--)
											{
												WeakReference<OnReceivedNewMsgListener> weakRef = listerList.get(i);
												OnReceivedNewMsgListener listener = weakRef.get();
												if (listener != null)
													{
														listener.onReceivedComplete();
													}
											}
									}
								refreskUnreadMsgCount();
							}
					});
			}

		/**
		 * The count is read from the database off the main thread and posted back; when logged out
		 * it is 0 without a query.
		 */
		public void refreskUnreadMsgCount()
			{
				new Thread()
					{
						@Override
						public void run()
							{
								super.run();
								final int unreadNum = (AppUtils.isLogined()==true
										?MessageDBHelper.getInstance().queryAllUnreadMsgNum():0);
								handler.post(new Runnable()
									{
										@Override
										public void run()
											{
												if (onUnreadMsgCountListener != null)
													{
														onUnreadMsgCountListener.onCount(unreadNum);
													}
											}
									});
							}
					}.start();
			}

		/**
		 * Only one count listener is kept: a new one replaces the old, and null removes it.
		 */
		public void setOnUnreadMsgCountListener(OnUnreadMsgCountListener onUnreadMsgCountListener)
			{
				this.onUnreadMsgCountListener = onUnreadMsgCountListener;
			}
	}

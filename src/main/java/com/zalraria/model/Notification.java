/*
 * Locally stored notifications in app_notification, reached through App.instance.getDb(): static
 * helpers save, update, delete, look up by notificationId, count unread rows and list all rows
 * newest first. Each helper prints and drops database errors, except getNotificationList, which
 * drops them silently.
 */
package com.zalraria.model;

import com.zalraria.App;

import java.util.Date;
import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "app_notification")
public class Notification {
	/**
	 * Local primary key, used by delete and update; distinct from notificationId, which findById
	 * searches.
	 */
	@Column(name = "id", isId = true)
	private int id;
	@Column(name = "notificationId")
	private int notificationId;
	@Column(name = "title")
	private String title;
	@Column(name = "content")
	private String content;
	@Column(name = "createDate")
	private Date createDate;
	@Column(name = "haveRead")
	private boolean haveRead;
	
	/**
	 * Deletes by the local id, so the object must carry the id it received when it was saved.
	 */
	public static void delete(Notification notification) {
		try {
			App.instance.getDb().deleteById(Notification.class, notification.getId());
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Despite the name, this matches the notificationId column, not the id key; it returns the
	 * first match, or null when none matches or the query fails.
	 */
	public static Notification findById(int notificationId) {
		Notification notification = null;
		try {
			notification = (Notification)App.instance.getDb().selector(Notification.class)
					.where("notificationId", "=", notificationId).findFirst();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return notification;
	}
	
	/**
	 * Loads every row with haveRead false and takes the list size; the count stays 0 when the
	 * query returns null or throws.
	 */
	@SuppressWarnings("unchecked")
	public static int getNotReadCount() {
		int notReadCount = 0;
		
		try {
			List<Notification> notifications = 
				App.instance.getDb().selector(Notification.class).where("haveRead", "=", false).findAll();
			if(notifications != null) {
				notReadCount = notifications.size();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return notReadCount;
	}
	
	/**
	 * If DbException is thrown, returns null and logs nothing.
	 */
	@SuppressWarnings("unchecked")
	public static List<Notification> getNotificationList() {		
		List<Notification> notifications = null;
		try {
			// orderBy with true sorts createDate descending, so the newest notifications come
			// first.
			notifications = App.instance.getDb()
					.selector(Notification.class).orderBy("createDate", true).findAll();
		} catch (DbException e) {
		}
		return notifications;
	}
	
	/**
	 * Inserts or replaces by id, whereas update only rewrites an existing row.
	 */
	public static void save(Notification notification) {
		try {
			App.instance.getDb().saveOrUpdate(notification);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public static void update(Notification notification) {
		try {
			App.instance.getDb().update(notification);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public String getContent() {
		return content;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public int getId() {
		return id;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public String getTitle() {
		return title;
	}

	public boolean isHaveRead() {
		return haveRead;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setHaveRead(boolean haveRead) {
		this.haveRead = haveRead;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}

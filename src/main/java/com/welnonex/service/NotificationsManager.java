package com.welnonex.service;

import com.welnonex.communication.pojos.getmetadata.GetAllChangesResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's notifications as the server last sent them, and the time of the newest change.
 */
public class NotificationsManager {

	private final Map<Long, GetAllChangesResponse.Notification> _notifications = new LinkedHashMap<Long, GetAllChangesResponse.Notification>();
	private long _lastUpdateTime = 0;

	/**
	 * Newest first.
	 */
	public synchronized List<GetAllChangesResponse.Notification> getNotifications() {
		List<GetAllChangesResponse.Notification> notifications = new ArrayList<GetAllChangesResponse.Notification>(_notifications.values());
		Collections.reverse(notifications);
		return notifications;
	}

	public synchronized long getLastUpdateTime() {
		return _lastUpdateTime;
	}

	/**
	 * Keeps each notification sent, replacing the one with the same id.
	 */
	public synchronized void updateNotifications(GetAllChangesResponse.Notifs notifs) {
		if (notifs.notifs != null) {
			for (GetAllChangesResponse.Notification notification : notifs.notifs) {
				_notifications.put(notification.id, notification);
			}
		}
		_lastUpdateTime = Math.max(_lastUpdateTime, notifs.lastupdate);
	}
}

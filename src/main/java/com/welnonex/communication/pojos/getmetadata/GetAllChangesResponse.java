package com.welnonex.communication.pojos.getmetadata;

import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.User;

/**
 * What changed since the times sent; a kind that was not asked for or has nothing newer is null.
 */
public class GetAllChangesResponse extends Pojo {
	public Config config;
	public Notifs notifs;
	public Boards boards;
	public User user;

	public static class Config extends Pojo {
		public long lastupdate;
		public GetAllConfigChangeResponseConfiguration[] config;
	}

	public static class Notifs extends Pojo {
		public long lastupdate;
		public Notification[] notifs;
	}

	public static class Notification extends Pojo {
		public long id;
		public long lastupdate;
		public String eventtype;
		public String message;
	}

	public static class Boards extends Pojo {
		public long lastupdate;
		public Board[] boards;
	}

	public static class Board extends Pojo {
		public long id;
		public long lastupdate;
		public String type;
		public String title;
	}
}

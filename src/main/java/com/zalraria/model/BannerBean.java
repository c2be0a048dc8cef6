/*
 * Outer class only groups the nested Banner entry type, which is the part actually filled and
 * read.
 */
package com.zalraria.model;

/**
 * 轮播图
 */
public class BannerBean {

	/**
	 * 轮播图条目：id（理财项目轮播为项目id）、图片地址、是否已读（"true"/"false"）
	 */
	public static class Banner {
		private String id;
		private String imageUrl;
		/**
		 * A string rather than a boolean. Boolean.parseBoolean returns true only for "true",
		 * ignoring case.
		 */
		private String readed;

		public String getId() {
			return id;
		}
		public String getImageUrl() {
			return imageUrl;
		}
		public String getReaded() {
			return readed;
		}
		/**
		 * Setters let banners be built in code as well as from JSON.
		 */
		public void setId(String id) {
			this.id = id;
		}
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
		public void setReaded(String readed) {
			this.readed = readed;
		}
	}
}

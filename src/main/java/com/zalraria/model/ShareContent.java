/*
 * Share payload built in code. It has setters only, so whoever shares it reads the fields
 * directly.
 */
package com.zalraria.model;

/**
 * 分享内容：标题、正文与图片地址
 */
public class ShareContent {
	private String title;
	private String content;
	private String imageUrl;

	public void setTitle(String title) {
		this.title = title;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}

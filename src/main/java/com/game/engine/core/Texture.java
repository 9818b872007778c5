/*
 * Wraps a texture id with its pixel size. fromBitmap uploads a bitmap through the shared
 * TextureRenderer and records its size, while create wraps an id that already exists.
 */
package com.game.engine.core;

import android.graphics.Bitmap;

import com.b.a.geometry.TextureRenderer;

public class Texture {
	public int textureId = 0;
	public int width = 0;
	public int height = 0;
	public int scale = 1;
	
	public static Texture create(int glTextureId,int width,int height) {
		return new Texture(glTextureId,width,height);
	}
	
	public static Texture fromBitmap(Bitmap bmp) {
		if(bmp==null) {
			return null;
		}
		Texture tex=new Texture(-1,0,0);
		tex.upload(bmp);
		return tex;
	}
	
	private Texture(int glTextureId,int width,int height) {
		this.textureId=glTextureId;
		this.width=width;
		this.height=height;
		this.scale=1;
	}
	
	public void upload(Bitmap bmp) {
		if(bmp==null) {
			return;
		}
		this.textureId=TextureRenderer.getInstance().uploadBitmapTexture(bmp);
		this.width=bmp.getWidth();
		this.height=bmp.getHeight();
		// The bitmap is recycled after upload, so callers must not use it afterwards.
		bmp.recycle();
	}
}

package com.talvalia.anna.Nancy.Aajram2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An extension to the ImageView class that can adjust its size and maintain
 * the aspect ratio of the drawable.
 */
public class AspectRatioImageView extends ImageView
{
	//-- Member variables -------------------------------------------------------------------------------------------
	
	/** Indicates if we should adjust the width. */
	private final boolean adjustWidth;
	
	/** Indicates if we should adjust the height. */
	private final boolean adjustHeight;
	
	/** The ID of the parent ViewGroup whose layout parameters we should observe. */
	private final int parentId;
	
	/** The ratio of the image view's content width to the parent view's content width. */
	private final double widthRatio;
	
	/** The ratio of the image view's content height to the parent view's content height. */
	private final double heightRatio;
	
	//-- Constructors -----------------------------------------------------------------------------------------------
	
	/** Creates a new AspectRatioImageView instance. */
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	/** Creates a new AspectRatioImageView instance. */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// "adjust" is a bit flag: 1 adjusts the width, 2 the height, 3 both. The default 0 adjusts
		// neither.
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		// -1 means no ancestor is consulted; the parent lookup in onMeasure() checks for it.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parent_id, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_width_ratio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_height_ratio, 1.0f);
		// All values are read before recycling, because the TypedArray must not be used
		// afterwards.
		a.recycle();
	}
	
	//-- Overrides --------------------------------------------------------------------------------------------------
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		double maxWidth = widthSize;
		double maxHeight = heightSize;
		
		final int horzPadding = getPaddingLeft() + getPaddingRight();
		final int vertPadding = getPaddingTop() + getPaddingBottom();
		
		// The content box excludes padding. For example, a spec size of 300 with 16 + 16 padding
		// leaves 268.
		maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horzPadding;
		maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;
		
		// The parent only matters when an id is set and at least one ratio differs from 1.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1))
		{
			View src = this;
			// Walks up to the nearest ancestor with parentId. Only that first match is used.
			for (; src != null && src.getParent() != null; src = (View)src.getParent())
			{
				View p = (View)src.getParent();
				if (p.getId() == parentId)
				{
					ViewGroup.LayoutParams params = p.getLayoutParams();
					if (params != null)
					{
						//	parent-based maximum width
						double parentMaxWidth;
						// A fixed layout size (> 0) wins. MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the measured size. For example, 400 * 0.5
						// - 20 padding = 180.
						if (params.width > 0)
						{
							parentMaxWidth = (params.width * widthRatio) - horzPadding;
						}
						else
						{
							parentMaxWidth = (p.getMeasuredWidth() * widthRatio) - horzPadding;
						}
						
						//	parent-based maximum height
						double parentMaxHeight;
						if (params.height > 0)
						{
							parentMaxHeight = (params.height * heightRatio) - vertPadding;
						}
						else
						{
							parentMaxHeight = (p.getMeasuredHeight() * heightRatio) - vertPadding;
						}
						
						//	only shrink the available space, never grow it
						if (parentMaxHeight > 0 && maxHeight > parentMaxHeight)
						{
							maxHeight = parentMaxHeight;
						}
						if (parentMaxWidth > 0 && maxWidth > parentMaxWidth)
						{
							maxWidth = parentMaxWidth;
						}
					}
					
					break;
				}
			}
		}
		
		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (adjustWidth && adjustHeight)
			{
				final double w = drawable.getIntrinsicWidth();
				final double h = drawable.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1, so they fall through to the
				// default measure.
				if (w > 0 && h > 0)
				{
					// Uniform scale that fits both limits. For example, a 268x400 box and a 100x50
					// drawable give min(2.68, 8) = 2.68, so 268x134 plus padding, rounded by +0.5.
					final double scale = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w * scale + 0.5) + horzPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(h * scale + 0.5) + vertPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					//	must call setMeasuredDimension(); however, super.onMeasure() does that for us
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth)
			{
				final double w = drawable.getIntrinsicWidth();
				if (w > 0)
				{
					// The width spec is kept. The height follows the drawable's aspect ratio, e.g.
					// maxWidth 268 with 100x50 gives 134 + vertPadding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(maxWidth * (double)drawable.getIntrinsicHeight() / w + 0.5) + vertPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					//	must call setMeasuredDimension(); however, super.onMeasure() does that for us
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight)
			{
				final double h = drawable.getIntrinsicHeight();
				if (h > 0)
				{
					// The height spec is kept. The width follows the drawable's aspect ratio, e.g.
					// maxHeight 134 with 100x50 gives 268 + horzPadding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(maxHeight * (double)drawable.getIntrinsicWidth() / h + 0.5) + horzPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					//	must call setMeasuredDimension(); however, super.onMeasure() does that for us
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				//	must call setMeasuredDimension(); however, super.onMeasure() does that for us
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			//	must call setMeasuredDimension(); however, super.onMeasure() does that for us
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

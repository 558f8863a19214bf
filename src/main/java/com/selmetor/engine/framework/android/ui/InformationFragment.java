/*
 * Information step screen showing a header, a subheader and body text stored by setters before the
 * view is built. A photo decorator is created lazily. When the layout style is "full" and a photo
 * path is set, it switches the text to white with a black shadow; otherwise the text is gray with
 * a transparent shadow. The scroll view reports to this fragment through its callbacks.
 */
package com.selmetor.engine.framework.android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetor.engine.framework.android.R;
import com.selmetor.engine.framework.android.editors.PhotoDecorator;
import com.selmetor.management.library.Constants;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.views.VerticalObservableScrollView;

public class InformationFragment extends PhotoDecoratorStep 
{
	private static final String VIEW_NAME = "Information View";
	private TextView headerView;
	private TextView subHeaderView;
	private TextView summaryView;
	private String header;
	private String subHeader;
	private String text;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.textpage_information, container, false);
		setupNavigation();
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{

		super.onActivityCreated(savedInstanceState);

		// The decorator's top view is this fragment's root view, which exists here because
		// onCreateView has already run.
		decorator = getPhotoDecorator();
		decorator.setTopView(this.getView());

		headerView = (TextView) view.findViewById(R.id.introHeader);
		subHeaderView = (TextView) view.findViewById(R.id.introSubHeader);
		summaryView = (TextView) view.findViewById(R.id.introCenterText);
		
		
		// The setters must be called before this point; later calls change the fields but not the
		// text shown.
		headerView.setText(header);
		subHeaderView.setText(subHeader);
		summaryView.setText(text);
		
		
		scrollView = (VerticalObservableScrollView) view.findViewById(R.id.photo_deco_scroll);
		
		scrollView.setCallbacks(this);
			
	}

	private PhotoDecorator getPhotoDecorator()
	{
	    if(decorator == null)
	    {
	      decorator = new PhotoDecorator() 
	      {
	        protected void updateBackground(View view) 
	        {
	          // For example, showFullscreen true with an empty photoFilePath gives false, so the
	          // text stays gray.
	          boolean isFullscreenPhoto = decorator.showFullscreen && !TextUtils.isEmpty(decorator.photoFilePath);
	    
	          decorator.animateBackgroundChangeWhiteTrans(isFullscreenPhoto, (View) headerView.getParent());
	          
	          int color = Constants.GRAY_COLOR;
	          if (isFullscreenPhoto) 
	          {
	            color = Constants.WHITE_COLOR;
	          }
	    
	          headerView.setTextColor(color);
	          subHeaderView.setTextColor(color);
	          summaryView.setTextColor(color);
	          
	          // A transparent shadow colour leaves the shadow invisible when there is no
	          // full-screen photo.
	          int shadowColor = (isFullscreenPhoto) ? Color.BLACK : Color.TRANSPARENT;
	          headerView.setShadowLayer(2.0f, 0.0f, 0.0f, shadowColor);
	          subHeaderView.setShadowLayer(2.0f, 0.0f, 0.0f, shadowColor);
	          summaryView.setShadowLayer(2.0f, 0.0f, 0.0f, shadowColor);
	        }
	      };
	      // Path and style are copied once, when the decorator is built; later changes to
	      // photoFilePath or layoutStyle do not reach it.
	      decorator.photoFilePath = photoFilePath;
	      decorator.showFullscreen = layoutStyle == null ? false : layoutStyle.equals("full");
	    }
	  
	    return decorator;
	  }
	
	public void setHeader(String header)
	{
		this.header = header;
	}
	public void setText(String text)
	{
		this.text = text;
	}
	
	public void setSubHeader(String subheader)
	{
		this.subHeader = subheader;
	}
	
	public void setStepId(String id)
	{
		this.elementId = id;
	}
	
	@Override
	public  void onCreate(Bundle savedInstanceState) 
	{
	  super.onCreate(savedInstanceState);
	  // Assumes the fragment is attached and the application is a SelmetorApplication; otherwise
	  // the cast fails.
	  SelmetorApplication app = (SelmetorApplication)this.getActivity().getApplication();
	 
	  // Reports the fixed VIEW_NAME each time the fragment is created.
	  app.sendScreenView(VIEW_NAME);
	}
	
}

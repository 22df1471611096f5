/*
 * Lists downloaded broadcasts from KoApplication.downloads through an XmlAdapter and acts on its
 * row buttons through OnButtonClicked: deleting a downloaded file, stopping a download or opening
 * KoPlayerActivity to play one. In touch mode, tapping a row toggles its detail area. With D-pad
 * or numeric input, tapping a row opens a popup whose numbered entries forward clicks to that
 * row's MiButtons. In numeric mode, digit keys become item clicks, and a "0" header row and a "9"
 * footer row page through the adapter. The adapter survives view recreation, so the header and
 * footer views and their active flags must be kept in step with whichever ListView is current.
 */
package corp.csnet.nl.kerkomroep.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import corp.csnet.nl.kerkomroep.KoApplication;
import corp.csnet.nl.kerkomroep.KoPlayerActivity;
import corp.csnet.nl.kerkomroep.R;
import corp.csnet.nl.kerkomroep.xml.XmlAdapter;
import corp.csnet.nl.kosharedlibrary.KoStatics;
import corp.csnet.nl.kosharedlibrary.helpers.MiButton;
import corp.csnet.nl.kosharedlibrary.xml.KoXmlMessage;

import java.io.File;

/**
 * Implements the adapter's button listener, and the adapter is built with this fragment, so row
 * button presses arrive in OnButtonClicked.
 */
public class DownloadsFrag extends Fragment implements XmlAdapter.OnButtonClickedListener {

	private ProgressBar mProgressBar;
	private ListView listView;
	private XmlAdapter listViewAdapter;

	/**
	 * Used only in touch mode to remember which row has its detail layout open; the flag tracks
	 * whether repeated taps on that same row left it open or closed.
	 */
	private View lastSelectedRowView = null; 
	private boolean lastSelectedRowViewExpanded = false;
	
	/**
	 * Guards startActivityOnce against launching the player twice; it is cleared again in
	 * onCreateView and onResume.
	 */
	private boolean nextActivityStarted = false;

	/**
	 * The popup dialog currently shown; each popup click handler dismisses it before forwarding
	 * the click.
	 */
	private AlertDialog alertFrame;
	
    /**
     * Maps key codes to popup entries for the open popup. It is rebuilt per popup and set to null
     * once an entry is chosen, so the key listener then ignores keys.
     */
    private SparseArray<View> popupNumericViewMap;
    
    /**
     * Both paginator rows are inflated once and reused; the active flags record whether each is
     * currently attached to the ListView, so adds and removes are never repeated.
     */
    public View paginatorHeaderView;
    public View paginatorFooterView;
    public boolean paginatorHeaderViewActive = false;
    public boolean paginatorFooterViewActive = false;
    
    /**
     * Kept so the click handler and the paginator setup can inflate views after onCreateView
     * returns.
     */
    public LayoutInflater mainInflater;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		nextActivityStarted = false;

		mainInflater = inflater;
        
		View v = inflater.inflate(R.layout.frag_downloads, container, false);

		mProgressBar = v.findViewById(R.id.downloads_ProgressBar);

		listView = v.findViewById(R.id.downloadsList);
		// Focusable items and single choice let D-pad users move a selection over rows and their
		// buttons.
		listView.setFocusable(true);
		listView.setItemsCanFocus(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setSelector(R.drawable.listitem_selector);
		listView.setDrawSelectorOnTop(true);


		// Each row fades in and slides down from one row height above over 100 ms; the 0.5 delay
		// staggers rows by half that duration, about 50 ms apart.
		AnimationSet mainSet = new AnimationSet(true);  
		
		Animation mainAnimation = new AlphaAnimation(0.0f, 1.0f);  
		mainAnimation.setDuration(100);
		mainSet.addAnimation(mainAnimation); 
		
		mainAnimation = new TranslateAnimation(
		    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
		    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		mainAnimation.setDuration(100);
		mainSet.addAnimation(mainAnimation);
		
		LayoutAnimationController controller =
		    new LayoutAnimationController(mainSet, 0.5f);
		listView.setLayoutAnimation(controller);
		
		
		// listener for clicking on item
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A negative id marks a paginator row: ListView gives header and footer rows the
				// id -1, and the numeric key listener passes -1 explicitly. Positions 0 and 1 act
				// as "back/previous"; any other position acts as "next page".
				if (id < 0) {
					if (position == 0 || position == 1) {
						// On the first page the header reads "0. Terug" and leaves the screen
						// instead of paging.
						if (listViewAdapter.numericListitemsPage == 1) {
							getActivity().onBackPressed();
							return;
						}
						// The argument to setListViewHeader only matters as 1 or not 1: 2 keeps
						// "0. Vorige pagina", 1 restores "0. Terug". Going back always re-adds the
						// footer if one was ever created.
						if (listViewAdapter.showPreviousPage()) {
							setListViewHeader(2);
							
							if (paginatorFooterView != null)
								setListViewFooter(false);
							
						} else {
							setListViewHeader(1);
							if (paginatorFooterView != null)
								setListViewFooter(false);
						}
					} else {
						// After moving forward the page can no longer be 1, so the header shows
						// "Vorige pagina"; a false result from showNextpage removes the footer,
						// and a true one keeps it.
						setListViewHeader(2);
						
						if (!listViewAdapter.showNextpage()) {
							//remove only footer
							setListViewFooter(true);
						} else {
							setListViewFooter(false);
						}
					}
					
					// Redraws the rows so the adapter's new page becomes visible.
					listViewAdapter.notifyDataSetChanged();
					return;
				}
				
		    	// Touch mode: tapping a different row opens it and closes the previous one;
		    	// tapping the same row flips it between open and closed.
		    	if (!KoApplication.useDpad && !KoApplication.showNumeric) {
					if (lastSelectedRowView != view) {
						view.findViewById(R.id.resultRowDetailLayout).setVisibility(View.VISIBLE);
						if (lastSelectedRowView != null)
							lastSelectedRowView.findViewById(R.id.resultRowDetailLayout).setVisibility(View.GONE);
						
						lastSelectedRowViewExpanded = true;
						lastSelectedRowView = view;
					}
					else {
						if (!lastSelectedRowViewExpanded) {
							view.findViewById(R.id.resultRowDetailLayout).setVisibility(View.VISIBLE);							
						}
						else {
							view.findViewById(R.id.resultRowDetailLayout).setVisibility(View.GONE);							
						}
						lastSelectedRowViewExpanded = !lastSelectedRowViewExpanded;
					}
		    	}
		    	else {
		    		// In D-pad or numeric mode the id is taken as the data index; numeric key
		    		// clicks supply it as page offset plus key.
		    		int rowNumber = (int) id;
		    		if (rowNumber > listViewAdapter.getdataSize()) return;

	    			// An action counts only when its button exists, is clickable and visible; the
	    			// audio and video buttons must also have state_access set. With none available
	    			// no popup is shown.
	    			boolean buttonAnyEnabled = false;
	    			
					MiButton buttonDownloadAudio = view.findViewById(R.id.button_audio);
					MiButton buttonDownloadVideo = view.findViewById(R.id.button_video);
					MiButton buttonCancelDownload = view.findViewById(R.id.button_stop_download);
					
					boolean buttonAudioEnabled = false;
					boolean buttonVideoEnabled = false;
					boolean buttonCancelEnabled = false;

					if (buttonDownloadAudio != null && buttonDownloadAudio.state_access == true && buttonDownloadAudio.isClickable() && (buttonDownloadAudio.getVisibility() == View.VISIBLE)) 
						buttonAnyEnabled = buttonAudioEnabled = true;

					if (buttonDownloadVideo != null && buttonDownloadVideo.state_access == true && buttonDownloadVideo.isClickable() && (buttonDownloadVideo.getVisibility() == View.VISIBLE)) 
						buttonAnyEnabled = buttonVideoEnabled = true;

					if (buttonCancelDownload != null && buttonCancelDownload.isClickable() && (buttonCancelDownload.getVisibility() == View.VISIBLE)) 
						buttonAnyEnabled = buttonCancelEnabled = true;

					if (!buttonAnyEnabled) return;
					
					KoStatics.KoXmlMessageUitzending ko_xml_message = (KoStatics.KoXmlMessageUitzending) listViewAdapter.getItem(rowNumber);

					// Inflated with no parent because the view becomes dialog content.
					View popupView = mainInflater.inflate(R.layout.popup_view, null);
		            
					// Set the popup text.
					TextView popupTitle = popupView.findViewById(R.id.dialoguePopupTitle);
					TextView popupGotoKI = popupView.findViewById(R.id.dialoguegotoKI);
					TextView popupAudioPlayView = popupView.findViewById(R.id.dialogueAudioPlayView);
					TextView popupVideoPlayView = popupView.findViewById(R.id.dialogueVideoPlayView);

					popupTitle.setText(String.format("%s: %s", ko_xml_message.naam, ko_xml_message.title));

					popupNumericViewMap = new SparseArray<View>();

					// Entry "2" always deletes the download; its tag is later set to the delete
					// button matching the chosen media. Audio is tested first, so when both audio
					// and video are available, audio is offered.
					popupGotoKI.setText("2. Download verwijderen");
					popupGotoKI.setVisibility(View.VISIBLE);
					popupNumericViewMap.append(KeyEvent.KEYCODE_2, popupGotoKI);
					
					if (buttonAudioEnabled) {
						popupAudioPlayView.setText("1. Audio afspelen");
						
						popupAudioPlayView.setVisibility(View.VISIBLE);
						popupVideoPlayView.setVisibility(View.GONE);
						
						popupNumericViewMap.append(KeyEvent.KEYCODE_1, popupAudioPlayView);
						
						MiButton downloadDeleteButton = view.findViewById(R.id.button_audio_download);
						popupGotoKI.setTag(downloadDeleteButton);
					} else if (buttonVideoEnabled) {
						popupVideoPlayView.setText("1. Video afspelen");
			
						popupVideoPlayView.setVisibility(View.VISIBLE);
						popupAudioPlayView.setVisibility(View.GONE);
						
						popupNumericViewMap.append(KeyEvent.KEYCODE_1, popupVideoPlayView);
						
						MiButton downloadDeleteButton = view.findViewById(R.id.button_video_download);
						popupGotoKI.setTag(downloadDeleteButton);
					} else if (buttonCancelEnabled) {
						popupGotoKI.setText("1. Download stoppen");			
						popupNumericViewMap.put(KeyEvent.KEYCODE_1, popupGotoKI);
						popupGotoKI.setTag(buttonCancelDownload);
						popupAudioPlayView.setVisibility(View.GONE);
						popupVideoPlayView.setVisibility(View.GONE);
					}
				    
		            // Only ACTION_DOWN events of mapped keys are handled. A mapped key is consumed
		            // even if its view is not clickable, so it never reaches other views.
		            final View.OnKeyListener onKeyMyListener = new View.OnKeyListener() {
		            	@Override
		            	public boolean onKey(View v, int keyCode, KeyEvent event) {
		            		if ((popupNumericViewMap == null) || (popupNumericViewMap.size() == 0) || (popupNumericViewMap.indexOfKey(keyCode) < 0) || (event.getAction() != KeyEvent.ACTION_DOWN)) return false;
		            		
		            		View popupTextView = popupNumericViewMap.get(keyCode);
		            		
		            		if ((popupTextView != null) && (popupTextView.isClickable())) {
		            			popupTextView.performClick();
		            		}
		            		
		            		return true;
		            	}
		            };
		
		            // All three entries share the key listener, so whichever one holds focus
		            // answers the digit keys.
		            popupAudioPlayView.setOnKeyListener(onKeyMyListener);
		            popupAudioPlayView.requestFocus();
		            // Each entry's tag is the row's MiButton. Clicking dismisses the popup, clears
		            // the key map, then forwards the click to that button.
		            popupAudioPlayView.setTag(buttonDownloadAudio);
		            popupAudioPlayView.setOnClickListener(new View.OnClickListener() {
		                
		            	@Override
		                public void onClick(View v) {
		            			
		            		alertFrame.dismiss();
		            		popupNumericViewMap = null;

		            		MiButton miButton = (MiButton) v.getTag();
		            		if ((miButton != null) && (miButton.isClickable())) {
		            			miButton.performClick();
		                	}
		                }
		            });
		
		            popupVideoPlayView.setOnKeyListener(onKeyMyListener);
		            popupVideoPlayView.setTag(buttonDownloadVideo);
		            popupVideoPlayView.setOnClickListener(new View.OnClickListener() {
		                
		            	@Override
		            	public void onClick(View v) {
		            	
		            		alertFrame.dismiss();
		            		popupNumericViewMap = null;
		            			
		            		MiButton miButton = (MiButton) v.getTag();
		            		if ((miButton != null) && (miButton.isClickable())) {
		            			miButton.performClick();
		                	}
		            			
		            	}
		            });

		            popupGotoKI.setOnKeyListener(onKeyMyListener);
		            popupGotoKI.setOnClickListener(new View.OnClickListener() {
		                
	            		@Override
		                public void onClick(View v) {
	
	            			alertFrame.dismiss();
	            			popupNumericViewMap = null;
	
	        				MiButton miButton = (MiButton) v.getTag();
	        				if ((miButton != null) && (miButton.isClickable())) {
	        					miButton.performClick();
	                		}
		                			                	
		            	}
		            });
	
		    		// The returned dialog is stored so the entry handlers above can dismiss it.
		    		alertFrame = KoStatics.showTitleAndViewDialog(getActivity(), "", popupView, "");
		    	}
			}
		});

		// The adapter outlives the view, so a recreated view reuses it. The new ListView has no
		// header, footer or key listener, so the active flags are reset before re-adding them.
		if (listViewAdapter == null)
		{
			// Downloads are loaded on first use; if they are still null afterwards, no adapter is
			// set and the list stays empty.
			if (KoApplication.downloads == null)
			{
				((KoApplication)getActivity().getApplication()).refreshDownloads();
			}
			if (KoApplication.downloads != null) {
				listViewAdapter = new XmlAdapter(this, KoApplication.downloads);
				// An empty list gets a notice and no paginator rows.
				if (KoApplication.downloads.isEmpty()) {
					Toast.makeText(getActivity(), "Geen gedownloade uitzendingen gevonden.", Toast.LENGTH_LONG).show();
			        listView.setAdapter(listViewAdapter);
				} else {
					// Header and footer are added before setAdapter, so the ListView wraps the
					// adapter with them from the start.
					setupHeaderFooter(KoApplication.downloads.size());

			        // set adapter for listview
			        listView.setAdapter(listViewAdapter);
					
					if (KoApplication.showNumeric) {
	                	// Runs after layout so getLastVisiblePosition reflects how many rows fit.
	                	// Example: last visible position 7 gives lastItemIndex 6; with 8 per page
	                	// and more than 7 items, the page shrinks to 5 rows so every row and the
	                	// footer fit on screen.
	                	listView.post(new Runnable() {
		                     @Override
		                     public void run() {
		                		int lastItemIndex = listView.getLastVisiblePosition() - 1;
		                		 if ((listViewAdapter != null) && (lastItemIndex < listViewAdapter.showNumericListitemsPerPage) && (listViewAdapter.getdataSize() > (lastItemIndex + 1))) {
		                			 listViewAdapter.showNumericListitemsPerPage = lastItemIndex - 1;
		                			 listViewAdapter.notifyDataSetChanged();
		                		 }
		                         // Focusing the list and selecting its first row sends digit keys
		                         // to the list's key listener.
		                         if (KoApplication.useDpad || KoApplication.showNumeric) {
		                        	 listView.requestFocus();
		                        	 listView.setSelection(0);
		                         }
		                     }
		                 });
					}
				}
			}
		} else {
			// From cache
			paginatorHeaderViewActive = false;
			setupHeaderFooter(0);	// key listener and header; a size of 0 leaves the footer to the lines below
			// Restores the header label for the page the adapter is still on.
			setListViewHeader(listViewAdapter.numericListitemsPage);
			
			// The flag still refers to the old ListView, so it is cleared first. The footer is
			// then re-added unless this is the last page. Example: 20 items at 8 per page on page
			// 2 gives ceil(2.5) = 3 > 2, so the footer returns; on page 3 it stays off.
			if (paginatorFooterViewActive) {
				paginatorFooterViewActive = false;
				
				setListViewFooter(!((listViewAdapter.getdataSize() > 0) && (listViewAdapter.showNumericListitemsPerPage > 0) && (Math.ceil((double) listViewAdapter.getdataSize() / listViewAdapter.showNumericListitemsPerPage) > listViewAdapter.numericListitemsPage)));
			}
	        listView.setAdapter(listViewAdapter);
		}

		
		return v;
	}
	 
  /**
   * Registering here lets the application call updateUI while the fragment is started; the
   * registration is cleared when the view is destroyed.
   */
  @Override
  public void onStart() {
      super.onStart();
      KoApplication.updatableFragment = this;
  }

  @Override
  public void onResume() {
    super.onResume();
    nextActivityStarted = false;
  }

  @Override
  public void onDestroyView() {
      super.onDestroyView();
      KoApplication.updatableFragment = null;
  }

  
  /**
   * Reloads the adapter's data and redraws visible rows; either part is skipped while it does not
   * exist yet.
   */
  public void updateUI() {
	  if (listViewAdapter != null)
		    listViewAdapter.reloadData();
	  if (listView != null)
		  listView.invalidateViews();
	}

	@Override
	public void OnButtonClicked(KoXmlMessage message, int buttonId) {
		// Only DOWNLOADS messages are handled. The file name of downloaded_file is the key used to
		// remove entries from downloads and downloadingUitzendingen.
		if (message.messageType == KoStatics.MessageTypes.DOWNLOADS) {
	        KoStatics.KoXmlMessageUitzending ko_xml_message_downloaded_uitzending = (KoStatics.KoXmlMessageUitzending) message;	
	        
	        File downloadedFile = new File(ko_xml_message_downloaded_uitzending.downloaded_file);
	        String uitzendingFileName = downloadedFile.getName();

	        // A file that is already gone counts as deleted, so its stale entry is still removed.
	        // A failed delete leaves the list unchanged and shows nothing.
	        if ((buttonId == R.id.button_audio_download) || (buttonId == R.id.button_video_download)) {
	        	boolean bDeleted = false;
	        	if (downloadedFile.exists()) 
	        		bDeleted = downloadedFile.delete();
	        	else bDeleted = true;
	        		
	        	if (bDeleted) {
	        		KoApplication.downloads.remove(uitzendingFileName);

	        		((KoApplication)getActivity().getApplication()).putDownloads();
					KoStatics.showTitleAndMessageDialog(getActivity(), "", "Gedownloade uitzending '" + ko_xml_message_downloaded_uitzending.naam + ": " + ko_xml_message_downloaded_uitzending.title + "' is succesvol verwijderd.", "Ok");
					listViewAdapter.reloadData();
					listView.invalidateViews();
	        	}
	        	
	        } else if (buttonId == R.id.button_stop_download) {
	 			// Stopping removes the broadcast from the in-progress map, then refreshes so the
	 			// row's buttons change.
	 			KoApplication.downloadingUitzendingen.remove(uitzendingFileName);	        	
		        listViewAdapter.reloadData();
		        listView.invalidateViews();
	        } else {
	        	// Any other button plays the broadcast. It needs an id, which becomes the
	        	// "mountpoint" extra, and the item is also handed over through
	        	// KoApplication.koUitzending.
	        	if (ko_xml_message_downloaded_uitzending.id != null) {
	        		KoApplication.koUitzending = ko_xml_message_downloaded_uitzending;

	    			Intent nextActivity = new Intent(getActivity(), KoPlayerActivity.class);
	    	        nextActivity.putExtra("mountpoint", ko_xml_message_downloaded_uitzending.id);
	    	        nextActivity.putExtra("isDownload", true);
	    			nextActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    			
	    			// Type 9 is sent only when the video button was pressed and the item has
	    			// video; every other case sends 8.
	    			if ((buttonId == R.id.button_video) && (ko_xml_message_downloaded_uitzending.video))
	    				nextActivity.putExtra("type", 9);
	    			else
	    				nextActivity.putExtra("type", 8);
	    			
	    			// The player is opened only when the downloaded file path is set and the file
	    			// exists on disk; otherwise a toast reports the failure.
	    			if ((ko_xml_message_downloaded_uitzending.downloaded_file != null) && (!ko_xml_message_downloaded_uitzending.downloaded_file.isEmpty())) {
	    				File fileExists = new File(ko_xml_message_downloaded_uitzending.downloaded_file);
	    				if (fileExists.exists()) 
	    					startActivityOnce(nextActivity);
	    				else
	    					Toast.makeText(getActivity(), "Gedownloade uitzending kan niet gevonden worden, afspelen mislukt.", Toast.LENGTH_LONG).show();
	    			}
	    			else 
	    				Toast.makeText(getActivity(), "Gedownloade uitzending kan niet gevonden worden, afspelen mislukt.", Toast.LENGTH_LONG).show();
	        	}
	        	else {
	        		Toast.makeText(getActivity(), "Afspelen van gedownloade uitzending is mislukt.", Toast.LENGTH_LONG).show();
	        		return;
	        	}
	        }
		}
	}

	/**
	 * Digit keys become item clicks. Keys 1-8 pick a row on the current page: on page 2 with 8 per
	 * page, key 3 gives paginator 3 and data index 8 + 3 - 1 = 10. It clicks child view 3, because
	 * child 0 is the header. Key 0 clicks position 0 and key 9 clicks position 9, both with id -1,
	 * which onItemClick reads as back and next.
	 */
	private void setupHeaderFooter(int datasize) {
        // setup paginators for numerical keys 0-9
        if (KoApplication.showNumeric) {
			final View.OnKeyListener onKeyMyListener = new View.OnKeyListener() {
		    	@Override
		    	public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
				        int keyCodeTemp = event.getKeyCode();
				        
				        if (listViewAdapter != null) {
				        	int paginator = keyCodeTemp - KeyEvent.KEYCODE_0;
							int numericRowPosition = ((listViewAdapter.numericListitemsPage - 1) * listViewAdapter.showNumericListitemsPerPage) + paginator - 1;

							View rowView = null;
							boolean result = false;
							if ((keyCodeTemp >= KeyEvent.KEYCODE_1) && (keyCodeTemp <= KeyEvent.KEYCODE_8)) {
						        if (numericRowPosition <= listViewAdapter.getdataSize()) {		
					        		if (listView.getChildCount() > paginator)
					            		rowView = listView.getChildAt(paginator);
					        		if (rowView != null) {
					        			result = listView.performItemClick(rowView, paginator, numericRowPosition);
					        		}
						        }
						    } else if (keyCodeTemp == KeyEvent.KEYCODE_0) {
						    	result = listView.performItemClick(null, 0, -1);
							} else if (keyCodeTemp == KeyEvent.KEYCODE_9) {
						    	result = listView.performItemClick(null, paginator, -1);						
						    }
					        
					        return result;
				        }
					}
						
					return false;
				}
			};
			
	        
			// The header is always added. The footer is added only when more items exist than fit
			// on one page, so a datasize of 0 never adds it.
			listView.setOnKeyListener(onKeyMyListener);
			setListViewHeader(1);
        	if ((listViewAdapter != null) && (datasize > listViewAdapter.showNumericListitemsPerPage)) {
				setListViewFooter(false);
        	}
        }
	}
	
	/**
	 * Creates the header once from the result-row layout and stores its first text view in the tag
	 * for later relabelling. The header is attached only if it is not already active; page 1 reads
	 * "0. Terug", any other page "0. Vorige pagina".
	 */
	public void setListViewHeader(int numericListitemsPage) {
		if (KoApplication.showNumeric) {
			// insert header
			if (paginatorHeaderView == null) {
				paginatorHeaderView = mainInflater.inflate(R.layout.frag_result_row, listView, false);
				
				TextView paginatorHeaderText1 = paginatorHeaderView.findViewById(R.id.resultRowText1);
				TextView paginatorHeaderText2 = paginatorHeaderView.findViewById(R.id.resultRowText2);
				paginatorHeaderText2.setVisibility(View.GONE);
				paginatorHeaderText1.setText("0. Terug");
				paginatorHeaderView.setTag(paginatorHeaderText1);
			}
			
			if ((paginatorHeaderView != null) && (paginatorHeaderView.getTag() != null)) {
				if (!paginatorHeaderViewActive) {
					listView.addHeaderView(paginatorHeaderView, 1, true);
					paginatorHeaderViewActive = true;
				}
				if (numericListitemsPage == 1)
					((TextView) paginatorHeaderView.getTag()).setText("0. Terug");
				else
					((TextView) paginatorHeaderView.getTag()).setText("0. Vorige pagina");
			}
		}
	}

	/**
	 * true removes the footer and false adds it. The active flag makes repeated calls harmless,
	 * and nothing happens outside numeric mode.
	 */
	public void setListViewFooter(boolean delete) {
		if (KoApplication.showNumeric) {
			//insert footer
			if (paginatorFooterView == null) {
				paginatorFooterView = mainInflater.inflate(R.layout.frag_result_row, listView, false);
				
				TextView paginatorFooterText1 = paginatorFooterView.findViewById(R.id.resultRowText1);
				TextView paginatorFooterText2 = paginatorFooterView.findViewById(R.id.resultRowText2);
				paginatorFooterText2.setVisibility(View.GONE);
				paginatorFooterText1.setText("9. Volgende pagina");
			}
			if (paginatorFooterView != null) {
				if (!delete) {
					if (!paginatorFooterViewActive) {
						listView.addFooterView(paginatorFooterView, 1, true);
						paginatorFooterViewActive = true;
					}
				} else if (delete) {
					if (paginatorFooterViewActive) {
						listView.removeFooterView(paginatorFooterView);
						paginatorFooterViewActive = false;
					}
				}
			}
		}
	}
	

    /**
     * Ignores launch requests after the first until onResume or onCreateView clears the flag,
     * which stops a double press from opening two players.
     */
    private void startActivityOnce(Intent a) {
    	if (!nextActivityStarted) {
    		nextActivityStarted = true;
    		startActivity(a);
    	}
    }
    
}

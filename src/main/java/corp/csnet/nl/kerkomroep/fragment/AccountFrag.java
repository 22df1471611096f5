/*
 * Login screen fragment. OK, or done/enter on the keyboard, sends a login through a background XML
 * task, and Cancel clears both fields and so wipes the stored login. Login takes two requests.
 * Command 5 carries session parameters from KoPrefs.createSession, and when its answer has auth
 * set, command 6 follows with the account name. The command 6 answer saves name and password to
 * prefs and globals and sets which mountpoints the account may play. The tasks share taskActive to
 * hold off overlapping requests.
 */
package corp.csnet.nl.kerkomroep.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import corp.csnet.nl.kerkomroep.KoApplication;
import corp.csnet.nl.kerkomroep.R;
import corp.csnet.nl.kerkomroep.actionBarComp.ActionBarActivity;
import corp.csnet.nl.kerkomroep.xml.XmlParser;
import corp.csnet.nl.kosharedlibrary.KoStatics;
import corp.csnet.nl.kosharedlibrary.helpers.KoPrefs;
import corp.csnet.nl.kosharedlibrary.helpers.KoTypefaceSpan;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AccountFrag extends Fragment {
	
	private Button bOk;
private EditText uname;
	private EditText pw;


	private static final String TAG = "AccountFrag";
	private ProgressBar mProgressBar;

	/**
	 * Set while a request runs. A task that finds it set waits 2 seconds once and returns null if
	 * it is still set, which shows the server error dialog. onPostExecute clears it before
	 * starting the follow-up request, so that request is not held off.
	 */
	private boolean taskActive = false;
	@SuppressWarnings("unused")
	private class DownloadXmlTask extends AsyncTask<KoStatics.WebRequest, Void, KoStatics.WebResponse> {
		@Override
		protected KoStatics.WebResponse doInBackground(KoStatics.WebRequest... owr) {
			if (taskActive) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					
				}
			}
			if (taskActive) return null;
			taskActive = true;
			try {
				// XmlParser builds the response from the request in its constructor; any exception
				// gives null and clears the flag.
				XmlParser xmlParser = new XmlParser(owr[0]);
				return xmlParser.webResponse;
			}
			catch (Exception e) {
				taskActive = false;
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(KoStatics.WebResponse page) {
			taskActive = false;

			try {
				if (page != null && page.resultSet != null  && getActivity() != null) {
					// Only commands 5 and 6 are sent from this fragment, so the else branch
					// handles the command 6 answer.
					if (page.webrequest.command == 5) {
						// An answer without an auth entry is no login either.
						KoStatics.KoXmlMessageAuth auth = (KoStatics.KoXmlMessageAuth)page.resultSet.get("1");
						if (auth != null && auth.auth) {
							// Accepted: ask for the account's allowed mountpoints with command 6.
							// The progress bar stays visible until that answer arrives.
							KoStatics.WebRequest wreq = new KoStatics.WebRequest();
							Map<String, String> args = new HashMap<>();
							args.put("account", uname.getText().toString());
							wreq.target = KoStatics.RequestType.webservice;
							wreq.command = 6;
							wreq.arguments = args;
							new DownloadXmlTask().execute(wreq);

						}
						else {
							if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
							KoStatics.showTitleAndMessageDialog(getActivity(), "Kerkomroep", "Ongeldige gebruikersnaam of wachtwoord.", "Ok");
						}
					}
					else {
						if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
						// Saved under the prefs keys foo and bar and mirrored in the account
						// globals that onCreateView reads to prefill the fields. This happens for
						// any readable command 6 answer, even one without an allowed list.
						if (KoApplication.prefs != null) {
							KoApplication.prefs.edit().putString("foo", uname.getText().toString()).commit();
							KoApplication.prefs.edit().putString("bar", pw.getText().toString()).commit();
							KoApplication.account = uname.getText().toString();
							KoApplication.accountExt = pw.getText().toString();
							KoStatics.showTitleAndMessageDialog(getActivity(), "Kerkomroep", "Login opgeslagen.", "Ok");
						}
						// Key "1" holds the parsed allowed list.
						if (page.webrequest.command == 6 && page.resultSet != null && page.resultSet.containsKey("1")) {
							KoApplication.allowedMps = (KoStatics.KoXmlMessageAllowed)page.resultSet.get("1");
							// A list of exactly ["all"] grants every mountpoint. Anything else is
							// a list of ids, e.g. ["12","34"] sets the flag false and adds both.
							if (KoApplication.allowedMps.mp.size() == 1 && KoApplication.allowedMps.mp.get(0).contentEquals("all")) {
								KoApplication.allowedMpsAll = true;
							}
							else {
								KoApplication.allowedMpsAll = false;
								try {
									// mijnKerken is loaded first if needed, so the ids are added
									// to the stored set. Each id gets an empty church entry, which
									// replaces any entry already under that id. The set is then
									// saved and reloaded.
									if (KoApplication.mijnKerken == null) ((KoApplication)getActivity().getApplication()).refreshMijnKerken();
									if (KoApplication.mijnKerken != null) {
										for (String id : KoApplication.allowedMps.mp) {
											KoStatics.KoXmlMessageKerken kerk = new KoStatics.KoXmlMessageKerken();
											try {
												KoApplication.mijnKerken.put(id, kerk);
											} catch (NumberFormatException e) {
												Log.e(TAG, "Exception: " + e.getMessage(), e);
											}
										}
										((KoApplication)getActivity().getApplication()).putMijnKerken();
										((KoApplication)getActivity().getApplication()).refreshMijnKerken();
									}
								}
								catch (Exception e) {
									// A failure here leaves the login and allowedMps as already
									// set; only the church list update is lost.
									e.printStackTrace();
								}
							}
						}
					}

				}
				else if (getActivity() != null) {
					// No answer (no connection, or none readable): nothing is saved.
					if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
					KoStatics.showTitleAndMessageDialog(getActivity(), "Kerkomroep", "Fout bij ophalen resultaat server.", "Ok");
				}
			}
			catch (Exception e) {
				// Any failure while handling the answer only hides the progress bar, without a
				// dialog.
				if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_account, parent, false);
		mProgressBar = v.findViewById(R.id.accountview_ProgressBar);

		uname = v.findViewById(R.id.unameText);
		pw = v.findViewById(R.id.pwtext);
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Abel-Regular.ttf");
		KoTypefaceSpan typefaceSpan = new KoTypefaceSpan("", tf);

		SpannableString unameHint = new SpannableString("Gebruikersnaam");
		unameHint.setSpan(typefaceSpan, 0, unameHint.length(), 0);

		SpannableString pwHint = new SpannableString("Wachtwoord");
		pwHint.setSpan(typefaceSpan, 0, pwHint.length(), 0);

		uname.setHint(unameHint);
		uname.setTypeface(tf);
		pw.setHint(pwHint);
		pw.setTypeface(tf);
		bOk = v.findViewById(R.id.buttonOk);
		Button bCancel = v.findViewById(R.id.buttonCancel);

		// Prefills the fields only when both name and password are stored and non-empty.
		if (KoApplication.account == null) ((KoApplication)getActivity().getApplication()).refreshAccount();
		if (KoApplication.account != null && !KoApplication.account.isEmpty()) {
			if (KoApplication.accountExt != null && !KoApplication.accountExt.isEmpty()) {
				uname.setText(KoApplication.account);
				pw.setText(KoApplication.accountExt);
			}
		}


		bOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateAccount();
			}
		});

		bCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emptying both fields makes updateAccount take its wipe branch.
				uname.setText("");
				pw.setText("");
				updateAccount();
			}
		});

		// In d-pad mode the soft keyboard follows focus: it is shown when a field gains focus and
		// hidden when the field loses it.
		if (KoApplication.useDpad) {
			View.OnFocusChangeListener fclist = new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean b) {
					if (b) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
					} else {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}

				}
			};
			uname.setOnFocusChangeListener(fclist);
			pw.setOnFocusChangeListener(fclist);
		}
		uname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Done, next or enter on the name field moves on to the password when that is
				// empty, and otherwise submits.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (pw.getText().length() > 0) {
						bOk.requestFocus();
						uname.clearFocus();
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(uname.getWindowToken(), 0);
						return updateAccount();
					}
					else {
						pw.requestFocus();
						uname.clearFocus();
					}
				}
				// Other editor actions are consumed too, so they have no default effect.
				return true;
			}
		});

		pw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE ||
					(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(pw.getWindowToken(), 0);
					bOk.requestFocus();
					pw.clearFocus();
					return updateAccount();
				}
				return true;
			}
		});
		((ActionBarActivity) getActivity()).setNumericMap(new SparseArray<View>());
        return v;
	}

	// Returns true only when a login request has been started.
	private boolean updateAccount() {
		// Both fields filled starts a login. Both empty wipes the stored login. Only one filled
		// shows an error.
		boolean rcode = false;
		try {
			if (uname.getText().length() > 0 && pw.getText().length() > 0) {
				// A null or empty session string sends nothing and returns false, without a
				// dialog.
				String si = KoPrefs.createSession("", uname.getText().toString(), pw.getText().toString());
				if (si != null && !si.isEmpty()) {
					rcode = true;
					// Stays visible across the command 5 and 6 requests and is hidden by the task
					// when the chain ends.
					mProgressBar.setVisibility(View.VISIBLE);
					KoStatics.WebRequest wreq = new KoStatics.WebRequest();
					Map<String, String> args = new HashMap<>();
					args.put("sessionparms",si);
					wreq.target = KoStatics.RequestType.webservice;
					wreq.command = 5;
					wreq.arguments = args;

					new DownloadXmlTask().execute(wreq);
				}
			}
			else {
				if (uname.getText().length() == 0 && pw.getText().length() == 0) {
					// The wipe also drops allowedMps and the all flag, so no permissions outlive
					// the login; without prefs nothing is wiped.
					if (KoApplication.prefs != null) {
						KoApplication.prefs.edit().putString("foo", "").commit();
						KoApplication.prefs.edit().putString("bar", "").commit();
						KoApplication.account = null;
						KoApplication.accountExt = null;
						KoApplication.allowedMps = null;
						KoApplication.allowedMpsAll = false;
						KoStatics.showTitleAndMessageDialog(getActivity(), "Kerkomroep", "Login gewist.", "Ok");
					}
				}
				else {
					KoStatics.showTitleAndMessageDialog(getActivity(), "Kerkomroep", "Geen geldige gebruikersnaam of wachtwoord.", "Ok");
				}
			}
		}
		catch (Exception e) {
			if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
		}
		return rcode;
	}

}

/*
 * Shows the saved cards, plus a footer row that opens the add-card screen. The list reloads on
 * every resume: loadListThread runs loadList, which asks for the PIN, and onPinRetrieved decrypts
 * the cards with listCards and binds a new adapter. Tapping a card offers to delete it or make it
 * the default. Both choices use the same PIN and then reload the list.
 */
package com.talrono.android.library.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrono.android.api.action.Callback;
import com.talrono.android.api.action.CardAction;
import com.talrono.android.api.data.CardDetails;
import com.talrono.android.library.R;
import com.talrono.android.library.ui.CardImageView;

import java.util.List;

public abstract class ListCardsFragment extends BaseListFragment {

	ListView cardList;
	@Override
	protected int getLayoutID() {
		return R.layout.list_cards;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = LayoutInflater.from(getActivity()).inflate(getLayoutID(), container, false);
		cardList = (ListView)v.findViewById(R.id.cardList);
		// The footer is inflated with no parent and added here, before any adapter is set in
		// onSuccess.
		View listFooter = inflater.inflate(R.layout.list_cards_add, null);
		listFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityWithSessionBundle(getAddCardUsingPreAuthIntent());
			}
		});
		cardList.addFooterView(listFooter);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume means a card added on the add-card screen appears when the
		// user returns.
		loadListThread();
	}
	
	@Override
	protected void loadList() throws Exception {
		retrievePin();
	}

	@Override
	protected void onPinRetrieved(final String pin) {
		final CardAction ca = CardAction.getInstance();
		ca.listCards(getContext(), pin, new Callback<List<CardDetails>>(getActivity()) {
			@Override
			protected void onSuccess(final List<CardDetails> cards) {
				// Each load builds a new adapter that holds the list returned by that call.
				cardList.setAdapter(new BaseAdapter() {

					@Override
					public int getCount() {
						return cards.size();
					}

					@Override
					public CardDetails getItem(int position) {
						return cards.get(position);
					}

					@Override
					public long getItemId(int position) {
						// Every row reports id 0, so nothing here relies on item ids.
						return 0;
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// convertView is ignored, so every row is inflated fresh.
						View v = LayoutInflater.from(getContext()).inflate(R.layout.list_cards_item, parent, false);
						CardImageView cardImage = (CardImageView)v.findViewById(R.id.cardImage);
						TextView lastFour = (TextView)v.findViewById(R.id.lastFour);
						ImageView imageDefault = (ImageView)v.findViewById(R.id.imageDefault);
						final CardDetails c = getItem(position);
						if (c == null) {
							Log.e(getLogcatTag(), "Card Details are null");
						} else {
							cardImage.setCardType(c.getCardType());
							// For example, last four "1234" is shown as "***1234".
							lastFour.setText("***" + c.getCardLastFour());
							// A card is marked default when its last four digits equal the stored
							// default, so two cards with the same last four would both show the
							// mark.
							imageDefault.setVisibility(c.getCardLastFour().equals(ca.getDefaultCardLast4(getContext())) ? View.VISIBLE : View.GONE);
							
							v.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showChoice(getString(R.string.list_card_cardaction), 
											getString(R.string.card_action_forcard) + " ***(" + c.getCardLastFour() + ")", 
											true,
											getString(R.string.card_action_delete), new Runnable() {
										@Override
										public void run() {
											// Delete uses the PIN captured in onPinRetrieved, then
											// reloads the list so the removed card disappears.
											ca.deleteCard(getContext(), c.getCardLastFour(), pin);
											loadListThread();
										}
									}, getString(R.string.card_action_default), new Runnable() {
										@Override
										public void run() {
											ca.setDefaultCardLast4(getContext(), c.getCardLastFour());
											loadListThread();
										}
									});
								}
							});
						}
						return v;
					}
				});
			}
			@Override
			protected void onError(Exception e) {
				showError(e);
			}
			@Override
			public void onFinish() {
				showProgress(false);
			}
		});
	}

	public abstract Intent getAddCardUsingPreAuthIntent();
}

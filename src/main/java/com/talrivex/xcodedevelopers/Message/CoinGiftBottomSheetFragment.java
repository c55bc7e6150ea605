/*
 * Presents a bottom sheet with three tabs for moving coins with the chat partner: sending an
 * amount, requesting an amount, and sending a free text message chosen from server-configured
 * templates. onCreate reads the arguments written by newInstance and builds the view model that
 * makes all three server calls. onViewCreated binds the views, installs the listeners and opens
 * the starting tab. The send and request tabs share one chip click handler and one selectedAmount,
 * which both action buttons validate, while sendAmount and reqAmount remember each tab's own value
 * across tab switches. The fee preview and the template list are both read from the current Parse
 * config.
 */
package com.talrivex.xcodedevelopers.Message;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talrivex.xcodedevelopers.Extra.AnalyticsRepository;
import com.talrivex.xcodedevelopers.Extra.ErrorHelper;
import com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback;
import com.talrivex.xcodedevelopers.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import androidx.core.content.ContextCompat;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Bottom sheet fragment for the coin gift system.
 * Allows users to send coin gifts or request coins from their partner.
 * Includes a "Quick" tab with free message templates.
 */
public class CoinGiftBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Bundle keys written by the full newInstance factory and read back in onCreate; the two
     * places must use the same keys.
     */
    private static final String ARG_PARTNER_ID = "partner_id";
    private static final String ARG_CURRENT_USER_ID = "current_user_id";
    private static final String ARG_MY_COINS = "my_coins";
    private static final String ARG_MESSAGE_COST = "message_cost";
    private static final String ARG_INITIAL_TAB = "initial_tab";
    private static final String ARG_FUNNEL_TRIGGER = "funnel_trigger";
    private static final String TAG = "CoinGiftBottomSheet";

    /**
     * Tab codes passed to selectTab and stored in the arguments. Any other value opens the sheet
     * with no tab label activated and all three contents hidden.
     */
    public static final int TAB_SEND = 0;
    public static final int TAB_REQUEST = 1;
    public static final int TAB_QUICK = 2;

    /**
     * Filled from the arguments in onCreate. It stays null when no arguments were set and is
     * passed as is to the view model's init.
     */
    private String partnerId;
    private String currentUserId;
    /**
     * Balance given at creation. It is shown in the fee preview and checked before sending, and
     * nothing in this class refreshes it.
     */
    private int myCoins;
    private int messageCost;
    private int initialTab = TAB_SEND;
    private String funnelTrigger;

    /**
     * Built in onCreate rather than obtained from a provider, so it belongs to this fragment
     * instance alone.
     */
    private MessageViewModel messageViewModel;

    // Send tab views
    private Button chip10, chip20, chip50, chip100;
    private EditText editTextCustomAmount, editTextNote;
    private TextView textViewFeeDisplay;
    private Button buttonSendGift;

    // Request tab views
    private Button chipReq10, chipReq20, chipReq50, chipReq100;
    private EditText editTextReqCustomAmount, editTextReqNote;
    private Button buttonRequestCoins;

    // Tab management views
    private TextView textViewSendTab, textViewRequestTab, textViewQuickTab;
    private View sendTabContent, requestTabContent, quickTabContent;

    // Quick tab views
    private LinearLayout quickTemplateList;
    private TextView textViewQuickEmpty;

    /**
     * The amount both action buttons validate and submit. Chip clicks, either custom-field watcher
     * and tab restores all overwrite it, so it holds whatever the last of these set.
     */
    private int selectedAmount = 0;
    /**
     * Recomputed from the config on every updateFeeDisplay call; 10 is the fallback whenever the
     * config or its fee key is missing or not numeric.
     */
    private int feePercent = 10;
    /**
     * True only for the send tab. Selecting the quick tab also sets it false, which points later
     * syncs and chip clicks at the request fields.
     */
    private boolean isSendTab = true;
    // Per-tab amount memory — switching tabs keeps each tab's selection
    private int sendAmount = 10;
    /**
     * Send starts at 10, so the sheet opens with the 10 chip highlighted and "10" in its field.
     * Request starts at 0, which leaves its field blank.
     */
    private int reqAmount = 0;

    // Shared listener/watcher references, detached and re-attached around programmatic setText
    private View.OnClickListener chipListener;
    /**
     * Kept as fields so code that calls setText can remove exactly these instances and add them
     * back afterwards.
     */
    private TextWatcher customAmountTextWatcher;
    private TextWatcher reqCustomAmountTextWatcher;

    /**
     * Opens on the send tab with no funnel trigger.
     */
    public static CoinGiftBottomSheetFragment newInstance(String partnerId, String currentUserId,
                                                          int myCoins, int messageCost) {
        return newInstance(partnerId, currentUserId, myCoins, messageCost, TAB_SEND);
    }

    /**
     * Delegates to the full factory with a null funnel trigger, which is then reported to
     * analytics as is.
     */
    public static CoinGiftBottomSheetFragment newInstance(String partnerId, String currentUserId,
                                                          int myCoins, int messageCost, int initialTab) {
        return newInstance(partnerId, currentUserId, myCoins, messageCost, initialTab, null);
    }

    /** Full factory with funnel trigger attribution for analytics. */
    public static CoinGiftBottomSheetFragment newInstance(String partnerId, String currentUserId,
                                                          int myCoins, int messageCost, int initialTab,
                                                          String funnelTrigger) {
        // Values travel in the arguments Bundle rather than in fields, so the system can restore
        // them when it recreates the fragment.
        CoinGiftBottomSheetFragment fragment = new CoinGiftBottomSheetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARTNER_ID, partnerId);
        args.putString(ARG_CURRENT_USER_ID, currentUserId);
        args.putInt(ARG_MY_COINS, myCoins);
        args.putInt(ARG_MESSAGE_COST, messageCost);
        args.putInt(ARG_INITIAL_TAB, initialTab);
        args.putString(ARG_FUNNEL_TRIGGER, funnelTrigger);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the sheet theme here, before the dialog is created later in the lifecycle.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Cando_BottomSheetDialog);
        if (getArguments() != null) {
            partnerId = getArguments().getString(ARG_PARTNER_ID);
            currentUserId = getArguments().getString(ARG_CURRENT_USER_ID);
            myCoins = getArguments().getInt(ARG_MY_COINS);
            messageCost = getArguments().getInt(ARG_MESSAGE_COST);
            // Falls back to the send tab when the key is absent.
            initialTab = getArguments().getInt(ARG_INITIAL_TAB, TAB_SEND);
            funnelTrigger = getArguments().getString(ARG_FUNNEL_TRIGGER);
        }

        // Created after the ids are read so that init receives them; with no arguments both ids
        // are null.
        messageViewModel = new MessageViewModel();
        messageViewModel.init(currentUserId, partnerId);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog, not this call, adds the view to its hierarchy.
        return inflater.inflate(R.layout.fragment_coin_gift, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Expand the sheet fully when shown
        Dialog dialog = getDialog();
        // The type check makes this a no-op when the dialog is not a bottom sheet.
        if (dialog instanceof BottomSheetDialog) {
            BottomSheetBehavior behavior = ((BottomSheetDialog) dialog).getBehavior();
            if (behavior != null) {
                // With skipCollapsed set, dragging the sheet down hides it instead of leaving it
                // in the collapsed state.
                behavior.setSkipCollapsed(true);
                // Done in onStart, so the sheet opens fully expanded every time the dialog is
                // shown.
                behavior.setState(3);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Track sheet open
        String tabName = initialTab == TAB_REQUEST ? "request" :
                        initialTab == TAB_QUICK ? "quick" :
                        initialTab == TAB_SEND ? "send" : "unknown";
        // Any code other than the three tab constants is reported as "unknown". The event fires
        // once per view creation and names the starting tab, not any tab the user later switches
        // to.
        AnalyticsRepository.getInstance().trackGiftSheetOpened(funnelTrigger, tabName);

        // Initialize send tab views
        chip10 = view.findViewById(R.id.chipCoin10);
        chip20 = view.findViewById(R.id.chipCoin20);
        chip50 = view.findViewById(R.id.chipCoin50);
        chip100 = view.findViewById(R.id.chipCoin100);
        editTextCustomAmount = view.findViewById(R.id.editTextCustomAmount);
        editTextNote = view.findViewById(R.id.editTextNote);
        textViewFeeDisplay = view.findViewById(R.id.textViewFeeDisplay);
        buttonSendGift = view.findViewById(R.id.buttonSendGift);

        // Initialize request tab views
        chipReq10 = view.findViewById(R.id.chipReq10);
        chipReq20 = view.findViewById(R.id.chipReq20);
        chipReq50 = view.findViewById(R.id.chipReq50);
        chipReq100 = view.findViewById(R.id.chipReq100);
        editTextReqCustomAmount = view.findViewById(R.id.editTextReqCustomAmount);
        editTextReqNote = view.findViewById(R.id.editTextReqNote);
        buttonRequestCoins = view.findViewById(R.id.buttonRequestCoins);

        // Initialize tab management views
        textViewSendTab = view.findViewById(R.id.textViewSendTab);
        textViewRequestTab = view.findViewById(R.id.textViewRequestTab);
        textViewQuickTab = view.findViewById(R.id.textViewQuickTab);
        sendTabContent = view.findViewById(R.id.sendTabContent);
        requestTabContent = view.findViewById(R.id.requestTabContent);
        quickTabContent = view.findViewById(R.id.quickTabContent);

        // Initialize quick tab views
        quickTemplateList = view.findViewById(R.id.quickTemplateList);
        textViewQuickEmpty = view.findViewById(R.id.textViewQuickEmpty);

        // Order matters. setupChipListeners must run before setupRequestChipListeners, which
        // reuses the chipListener field it assigns. Both watchers must exist before the final
        // selectTab, because its restore step removes and re-adds them by field.
        setupChipListeners();
        setupRequestChipListeners();
        setupTabListeners();
        setupSendButton();
        setupRequestButton();
        setupCustomAmountListener();
        setupRequestCustomAmountListener();
        // Template cards are built once here; later, selecting the quick tab only changes
        // visibility.
        loadQuickTemplates();

        // Show the requested initial tab
        selectTab(initialTab);
    }

    private void setupTabListeners() {
        // Each label click only switches visibility and restores that tab's remembered amount;
        // none of them sends anything.
        textViewSendTab.setOnClickListener(v -> selectTab(TAB_SEND));
        textViewRequestTab.setOnClickListener(v -> selectTab(TAB_REQUEST));
        textViewQuickTab.setOnClickListener(v -> selectTab(TAB_QUICK));
    }

    /**
     * Exactly one tab label and one tab content are active for the three known codes. Switching
     * never clears sendAmount or reqAmount.
     */
    private void selectTab(int tab) {
        // Set before the sync below, because the sync reads it to pick which fields and which
        // amount to restore.
        isSendTab = (tab == TAB_SEND);

        // Don't save or clear — each tab keeps its own remembered amount
        // so the user doesn't lose their input when switching tabs.

        textViewSendTab.setActivated(tab == TAB_SEND);
        textViewRequestTab.setActivated(tab == TAB_REQUEST);
        textViewQuickTab.setActivated(tab == TAB_QUICK);

        sendTabContent.setVisibility(tab == TAB_SEND ? View.VISIBLE : View.GONE);
        requestTabContent.setVisibility(tab == TAB_REQUEST ? View.VISIBLE : View.GONE);
        quickTabContent.setVisibility(tab == TAB_QUICK ? View.VISIBLE : View.GONE);

        // Restore remembered amount for this tab
        if (tab == TAB_SEND || tab == TAB_REQUEST) {
            // The quick tab has no amount, so selectedAmount and the fee preview keep whatever the
            // last amount tab left.
            syncVisibleTabToStoredAmount();
        }
    }

    /**
     * Restore the remembered amount (sendAmount/reqAmount) into the
     * corresponding tab's UI — highlight the right chip and fill the text field.
     */
    private void syncVisibleTabToStoredAmount() {
        // Example: on the send tab with sendAmount 20, this highlights the 20 chip, puts "20" in
        // the send field, blanks the request field and sets selectedAmount to 20.
        int amount = isSendTab ? sendAmount : reqAmount;

        Button[] chips = isSendTab
                ? new Button[]{chip10, chip20, chip50, chip100}
                : new Button[]{chipReq10, chipReq20, chipReq50, chipReq100};

        // All four chips of this tab are cleared first, so an amount typed by hand leaves none
        // highlighted.
        for (View chip : chips) {
            if (chip != null) chip.setSelected(false);
        }

        // Only the four preset values can match a chip; 35, for example, leaves every chip off.
        if (amount == 10 || amount == 20 || amount == 50 || amount == 100) {
            for (Button chip : chips) {
                // Matches by parsing each chip's label as an integer, so the labels must be plain
                // numbers.
                if (chip != null && Integer.parseInt(chip.getText().toString()) == amount) {
                    chip.setSelected(true);
                }
            }
        }

        // Always show the raw remembered number so the user can verify / edit it.
        // Detach the watchers while filling so setText doesn't
        // cascade into the wrong amount field.
        EditText targetCustom = isSendTab ? editTextCustomAmount : editTextReqCustomAmount;
        EditText otherCustom  = isSendTab ? editTextReqCustomAmount : editTextCustomAmount;
        // Without detaching, blanking the other field would fire its watcher and reset that tab's
        // remembered amount and selectedAmount to 0.
        if (otherCustom != null) {
            otherCustom.removeTextChangedListener(isSendTab ? reqCustomAmountTextWatcher : customAmountTextWatcher);
            otherCustom.setText("");
            otherCustom.addTextChangedListener(isSendTab ? reqCustomAmountTextWatcher : customAmountTextWatcher);
        }
        if (targetCustom != null) {
            targetCustom.removeTextChangedListener(isSendTab ? customAmountTextWatcher : reqCustomAmountTextWatcher);
            // An amount of 0 is shown as an empty field rather than as "0".
            targetCustom.setText(amount > 0 ? String.valueOf(amount) : "");
            targetCustom.addTextChangedListener(isSendTab ? customAmountTextWatcher : reqCustomAmountTextWatcher);
        }

        selectedAmount = amount;
        // Keeps the preview in step with the restored amount; a zero amount clears it.
        updateFeeDisplay(amount);
    }

    // ──────────────── Send Tab ────────────────

    private void setupChipListeners() {
        // One handler serves all eight chips. It works out the amount from the clicked view's id
        // and the target tab from isSendTab.
        chipListener = this::applyChipAmount;

        chip10.setOnClickListener(chipListener);
        chip20.setOnClickListener(chipListener);
        chip50.setOnClickListener(chipListener);
        chip100.setOnClickListener(chipListener);
    }

    /**
     * Shared helper for both tabs: highlight chip, fill custom EditText, remember amount.
     * Adapts to isSendTab so the same logic works from either tab listener.
     */
    private void applyChipAmount(View v) {
        // Returns without changing anything when given no view.
        if (v == null) {
            return;
        }

        // Deselects the chips on both tabs, since the same handler serves both.
        chip10.setSelected(false);
        chip20.setSelected(false);
        chip50.setSelected(false);
        chip100.setSelected(false);
        chipReq10.setSelected(false);
        chipReq20.setSelected(false);
        chipReq50.setSelected(false);
        chipReq100.setSelected(false);

        v.setSelected(true);

        int amount = 0;
        // A view whose id matches none of the eight chips leaves the amount at 0.
        if (v.getId() == R.id.chipCoin10 || v.getId() == R.id.chipReq10) amount = 10;
        else if (v.getId() == R.id.chipCoin20 || v.getId() == R.id.chipReq20) amount = 20;
        else if (v.getId() == R.id.chipCoin50 || v.getId() == R.id.chipReq50) amount = 50;
        else if (v.getId() == R.id.chipCoin100 || v.getId() == R.id.chipReq100) amount = 100;

        // The watchers come off before setText. Otherwise each setText would run afterTextChanged,
        // which would deselect the chip just highlighted and would zero the other tab's remembered
        // amount when its field is blanked.
        editTextCustomAmount.removeTextChangedListener(customAmountTextWatcher);
        editTextReqCustomAmount.removeTextChangedListener(reqCustomAmountTextWatcher);
        if (isSendTab) {
            // Clear cross-tab EditText so it never holds a stale wrong value
            editTextReqCustomAmount.setText("");
            editTextCustomAmount.setText(String.valueOf(amount));
        } else {
            editTextCustomAmount.setText("");
            editTextReqCustomAmount.setText(String.valueOf(amount));
        }
        // Both watchers are re-attached whichever branch ran, so both are present again when the
        // handler returns.
        editTextCustomAmount.addTextChangedListener(customAmountTextWatcher);
        editTextReqCustomAmount.addTextChangedListener(reqCustomAmountTextWatcher);

        // Set directly here because the detached watchers did not do it.
        selectedAmount = amount;
        // Remember this amount for the active tab
        if (isSendTab) {
            // Stores the chip amount for the active tab, so switching away and back restores it.
            sendAmount = amount;
        } else {
            reqAmount = amount;
        }
        updateFeeDisplay(amount);
    }

    private void setupCustomAmountListener() {
        // Any edit to the send field drops the send chip highlight and makes the parsed value the
        // new send amount.
        customAmountTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The chips are cleared even when the typed value equals a preset; only syncs and
                // chip clicks highlight them.
                chip10.setSelected(false);
                chip20.setSelected(false);
                chip50.setSelected(false);
                chip100.setSelected(false);

                try {
                    // Empty text, non-digits and numbers beyond the int range all throw here and
                    // land in the catch, which treats them as 0.
                    int amount = Integer.parseInt(s.toString());
                    selectedAmount = amount;
                    sendAmount = amount; // remember
                    updateFeeDisplay(amount);
                } catch (NumberFormatException e) {
                    selectedAmount = 0;
                    sendAmount = 0;
                    updateFeeDisplay(0);
                }
            }
        };
        // Attached once here; later code only detaches and re-attaches this same instance.
        editTextCustomAmount.addTextChangedListener(customAmountTextWatcher);
    }

    /**
     * Builds the preview from the fee label, the balance and the amount the recipient claims after
     * the fee; amounts of 0 or less clear it. The request tab uses the same preview.
     */
    private void updateFeeDisplay(int amount) {
        if (amount <= 0) {
            textViewFeeDisplay.setText("");
            return;
        }

        // Read fee from config
        ParseConfig config = ParseConfig.getCurrentConfig();
        // The config is read on every call, so a newer fetched config changes the preview on the
        // next edit.
        if (config != null) {
            Object feeValue = config.get("coin_transfer_fee_percent");
            if (feeValue instanceof Number) {
                feePercent = ((Number) feeValue).intValue();
            } else {
                feePercent = 10;
            }
        } else {
            feePercent = 10;
        }

        // The fee rounds down: 25 coins at 10% is 2.5, floored to 2, leaving 23 to claim; 50 at
        // 10% gives a fee of 5 and 45 to claim.
        int fee = (int) Math.floor(amount * feePercent / 100.0);
        int actualAmount = amount - fee;

        // Fee text
        String feeText;
        // A zero percentage shows the free label instead of a percentage.
        if (feePercent == 0) {
            feeText = getString(R.string.coin_transfer_fee_free);
        } else {
            feeText = getString(R.string.coin_transfer_fee_label, feePercent);
        }
        String yourBalancePart = getString(R.string.your_coin_balance) + ": " + myCoins;
        String claimPart = getString(R.string.claim_envelope) + ": " + actualAmount;
        // For 50 coins, a balance of 120 and 10%, this reads as the 10% fee label, a bar, the
        // balance label with 120, an arrow, and the claim label with 45.
        String display = feeText + " | " + yourBalancePart + " → " + claimPart;

        textViewFeeDisplay.setText(display);
    }

    private void setupSendButton() {
        // A valid send is 5 to 500 coins and no more than the balance given at creation. Each
        // failing check shows a toast and leaves the button enabled.
        buttonSendGift.setOnClickListener(v -> {
            // Validate
            if (selectedAmount <= 0) {
                Toast.makeText(getContext(), getString(R.string.coin_error_min, 5), Toast.LENGTH_SHORT).show();
                return;
            }
            if (selectedAmount < 5) {
                Toast.makeText(getContext(), getString(R.string.coin_error_min, 5), Toast.LENGTH_SHORT).show();
                return;
            }
            if (selectedAmount > 500) {
                Toast.makeText(getContext(), getString(R.string.coin_error_max, 500), Toast.LENGTH_SHORT).show();
                return;
            }
            // Compares against the balance from the arguments, not a freshly loaded one.
            if (myCoins < selectedAmount) {
                Toast.makeText(getContext(), R.string.coin_error_insufficient, Toast.LENGTH_SHORT).show();
                return;
            }

            // The note is trimmed. The button is then disabled until the callback, so repeated
            // taps cannot start a second send; failure re-enables it and success closes the sheet.
            String note = editTextNote.getText().toString().trim();

            // Disable button during API call
            v.setEnabled(false);

            // Copied so the analytics event reports the amount actually sent, even if the field is
            // edited while the call is pending.
            int sentAmount = selectedAmount;
            messageViewModel.sendCoinEnvelope(selectedAmount, note, new ParseCollectionCallback<ParseObject>() {
                @Override
                public void onFailure(ParseException e) {
                    // The fragment may have been removed while the call ran; in that case views
                    // and string lookups are skipped.
                    if (!isAdded()) return;
                    buttonSendGift.setEnabled(true);
                    // A null exception falls back to a generic server error string.
                    String errorMsg = e != null ? ErrorHelper.getErrorMessage(getContext(), e)
                            : getString(R.string.error_unknown_server);
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }

                // Success is tracked before the isAdded check, so it is counted even when the
                // sheet is already gone.
                @Override
                public void onSuccess() {
                    // Track coin gift success
                    AnalyticsRepository.getInstance().trackCoinGift(sentAmount, true);
                    if (!isAdded()) return;
                    Toast.makeText(getContext(), R.string.coin_success_sent, Toast.LENGTH_SHORT).show();
                    // Allows state loss because the callback can arrive after the host has saved
                    // its state.
                    dismissAllowingStateLoss();
                }
            });
        });
    }

    // ──────────────── Request Tab ────────────────

    private void setupRequestChipListeners() {
        // Reuse the same shared chip listener so each chip highlights itself
        // and fills the request custom EditText.
        chipReq10.setOnClickListener(chipListener);
        // The request chips use the shared handler, which puts their amount into the request field
        // because isSendTab is false on this tab.
        chipReq20.setOnClickListener(chipListener);
        chipReq50.setOnClickListener(chipListener);
        chipReq100.setOnClickListener(chipListener);
    }

    private void setupRequestCustomAmountListener() {
        // Mirrors the send watcher, but it writes reqAmount and clears only the request chips.
        reqCustomAmountTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                chipReq10.setSelected(false);
                chipReq20.setSelected(false);
                chipReq50.setSelected(false);
                chipReq100.setSelected(false);
                try {
                    int amount = Integer.parseInt(s.toString());
                    selectedAmount = amount;
                    reqAmount = amount; // remember
                    updateFeeDisplay(amount);
                } catch (NumberFormatException e) {
                    selectedAmount = 0;
                    reqAmount = 0;
                    updateFeeDisplay(0);
                }
            }
        };
        editTextReqCustomAmount.addTextChangedListener(reqCustomAmountTextWatcher);
    }

    private void setupRequestButton() {
        // A request accepts 1 to 500 coins. No balance check is made on this path.
        buttonRequestCoins.setOnClickListener(v -> {
            if (selectedAmount <= 0) {
                Toast.makeText(getContext(), getString(R.string.coin_error_min, 5), Toast.LENGTH_SHORT).show();
                return;
            }
            if (selectedAmount > 500) {
                Toast.makeText(getContext(), getString(R.string.coin_error_max, 500), Toast.LENGTH_SHORT).show();
                return;
            }

            String note = editTextReqNote.getText().toString().trim();

            // Disabled for the duration of the call and re-enabled only on failure.
            v.setEnabled(false);

            messageViewModel.requestCoins(selectedAmount, note, new ParseCollectionCallback<ParseObject>() {
                @Override
                public void onFailure(ParseException e) {
                    if (!isAdded()) return;
                    buttonRequestCoins.setEnabled(true);
                    String errorMsg = e != null ? ErrorHelper.getErrorMessage(getContext(), e)
                            : getString(R.string.error_unknown_server);
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess() {
                    if (!isAdded()) return;
                    Toast.makeText(getContext(), R.string.coin_success_requested, Toast.LENGTH_SHORT).show();
                    dismissAllowingStateLoss();
                }
            });
        });
    }

    // ──────────────── Quick Tab ────────────────

    /**
     * Load free message templates from ParseConfig and render them as clickable cards.
     * Templates are read from language-specific ParseConfig keys, with legacy keys as fallback.
     * Tapping a card sends it as a regular text message.
     */
    private void loadQuickTemplates() {
        // Returns early when the layout has no template list.
        if (quickTemplateList == null) return;
        // Removes earlier cards so that a repeat call does not stack duplicates.
        quickTemplateList.removeAllViews();

        // Read language-specific template arrays
        List<String> enTemplates = readConfigArray("free_message_templates_en");
        List<String> faTemplates = readConfigArray("free_message_templates_fa");
        List<String> enRequestTemplates = readConfigArray("free_request_templates_en");
        List<String> faRequestTemplates = readConfigArray("free_request_templates_fa");

        // Fallback: if language-specific arrays are empty, read the legacy
        // "free_message_templates" / "free_request_templates" arrays.
        if (enTemplates.isEmpty() && faTemplates.isEmpty()) {
            // The legacy keys are read only when both the English and Farsi message arrays are
            // empty. Their contents go into the English lists, and the Farsi lists stay as read.
            enTemplates = readConfigArray("free_message_templates");
            // addAll works here because readConfigArray returns a new ArrayList that can be
            // extended.
            enRequestTemplates.addAll(readConfigArray("free_request_templates"));
        }

        // Passes all four lists and the resolved language to TemplatePicker, whose result alone
        // decides which cards appear and in what order.
        List<String> templates = TemplatePicker.orderedForLocale(enTemplates, faTemplates,
                enRequestTemplates, faRequestTemplates, TemplatePicker.resolveLanguage());

        // An empty result hides the list and shows the empty-state text instead.
        boolean empty = templates.isEmpty();
        quickTemplateList.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (textViewQuickEmpty != null) {
            textViewQuickEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        // Cap the quick tab at 320dp so a long template list doesn't push the bottom sheet off-screen.
        if (quickTabContent != null) {
            // Falls back to a density of 1 when detached, which makes the cap 320 pixels.
            final float density = getContext() != null
                ? getContext().getResources().getDisplayMetrics().density
                : 1f;
            // Posted so the check runs after layout, when getHeight returns the measured height.
            // On a density of 2.0, content taller than 640 pixels is clamped to 640. The cap only
            // shrinks the content and never grows it back.
            quickTabContent.post(() -> {
                if (quickTabContent.getHeight() > (int)(320 * density)) {
                    ViewGroup.LayoutParams lp = quickTabContent.getLayoutParams();
                    lp.height = (int)(320 * density);
                    quickTabContent.setLayoutParams(lp);
                }
            });
        }
        // Cards need a context for their colours and drawables, so none are built without one.
        if (empty || getContext() == null) return;

        float density = getContext().getResources().getDisplayMetrics().density;
        // An 8dp gap, for example 16 pixels at density 2.
        int cardSpacing = (int)(8 * density);

        for (int i = 0; i < templates.size(); i++) {
            // Held in a local variable so each card's click handler sends its own text.
            String template = templates.get(i);

            // Build a card for each template
            TextView card = new TextView(getContext());
            card.setText(template);
            card.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            card.setTextSize(16);
            card.setTextAlignment(android.view.View.TEXT_ALIGNMENT_VIEW_START);
            card.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.quick_template_card));
            // Ripple feedback via selectableItemBackground foreground.
            card.setForeground(getSelectableForeground());
            // When no ripple foreground could be resolved, the card has none but stays clickable.
            card.setMinimumHeight((int)(48 * density)); // 48dp min touch target
            card.setContentDescription(template); // accessibility

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // The last card gets no bottom margin, so gaps appear only between cards.
            cardParams.bottomMargin = (i < templates.size() - 1) ? cardSpacing : 0;
            card.setLayoutParams(cardParams);

            // Tapping a card sends its text as an ordinary message, not a coin transfer.
            card.setOnClickListener(v -> {
                // Returns without sending when there is no view model.
                if (messageViewModel == null) return;
                // Disabled to block a second send of the same template while the first is pending.
                v.setEnabled(false);
                messageViewModel.sendMessage(template, new com.talrivex.xcodedevelopers.Parse.ParseCollectionCallback<com.parse.ParseObject>() {
                    @Override
                    public void onSuccess() {
                        // Notifies the host activity only when it is a MessageActivity; with any
                        // other host the sheet simply closes.
                        if (getActivity() instanceof com.talrivex.xcodedevelopers.Message.MessageActivity) {
                            ((com.talrivex.xcodedevelopers.Message.MessageActivity) getActivity()).onTemplateMessageSent();
                        }
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onFailure(com.parse.ParseException e) {
                        // Re-enables the card so the same template can be retried. The toast is
                        // shown only while a context is available.
                        v.setEnabled(true);
                        if (getContext() != null) {
                            android.widget.Toast.makeText(getContext(),
                                com.talrivex.xcodedevelopers.Extra.ErrorHelper.getErrorMessage(getContext(), e),
                                android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                });
            });

            // Cards are appended in the order the picker returned the templates.
            quickTemplateList.addView(card);
        }
    }

    /** Returns the system selectableItemBackground drawable for ripple feedback. */
    @Nullable
    private Drawable getSelectableForeground() {
        // Any failure while resolving the attribute is swallowed and yields null.
        try {
            TypedValue outValue = new TypedValue();
            if (getContext() != null &&
                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
                // resourceId is the drawable that the attribute resolves to in the current theme.
                return ContextCompat.getDrawable(getContext(), outValue.resourceId);
            }
        } catch (Exception e) {
            // Foreground is polish-only; fail gracefully if theme doesn't expose the attribute
        }
        return null;
    }

    /**
     * Read a JSON array of strings from ParseConfig.
     * Returns an empty list if the key is missing or malformed.
     */
    private List<String> readConfigArray(String key) {
        // A fresh mutable list on each call, so callers may add to it.
        List<String> result = new ArrayList<>();
        try {
            ParseConfig config = ParseConfig.getCurrentConfig();
            // Returns an empty list when no config has been loaded.
            if (config == null) return result;
            JSONArray arr = config.getJSONArray(key);
            if (arr == null) return result;
            for (int i = 0; i < arr.length(); i++) {
                // Entries that come back null or blank are skipped; kept entries are not trimmed.
                String s = arr.optString(i, null);
                if (s != null && !s.trim().isEmpty()) {
                    result.add(s);
                }
            }
        } catch (Exception e) {
            // Config missing or wrong shape — fall through to empty list
        }
        // After an exception, the list holds whatever was collected before it, which may be
        // nothing.
        return result;
    }
}

/*
 * Builds a tablet in-call control bar with an end-call button, four slots filled from the
 * functions CallFunctionManager reports as visible, and a fixed overflow button. rebuild clears
 * the four slots, then walks the visible functions in ascending key order. For each function code
 * it picks an icon, title, description and toggle flag, and it places the buttons left to right.
 * Each placed button gets its function as its tag and is recorded in visibleButtonsMap: the icon,
 * title, description and toggle setters search that map, while setButtonEnabled and
 * setButtonSelected find buttons by tag.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.module.CallFunctionManager;

import java.util.Map;
import java.util.TreeMap;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class TabletCallControlGrid extends LinearLayout {
	/**
	 * Slot positions counted from 1; rebuild's counter maps 1 to button1 through 4 to button4.
	 */
	private static final int BUTTON_LEFT = 1;
	private static final int BUTTON_CENTER_LEFT = 2;
	private static final int BUTTON_CENTER_RIGHT = 3;
	private static final int BUTTON_RIGHT = 4;

	private ImageButton btn_endcall;
	private CallControlGridButton button1;
	private CallControlGridButton button2;
	private CallControlGridButton button3;
	private CallControlGridButton button4;
	private CallControlGridButton button5;

	private Context context;

	private TreeMap<Integer, CallControlGridButton> availableButtonsMap = new TreeMap<Integer, CallControlGridButton>();
	/**
	 * Keyed by the index from the visible-functions map; after a rebuild it holds only the filled
	 * slots, in slot order.
	 */
	private TreeMap<Integer, CallControlGridButton> visibleButtonsMap = new TreeMap<Integer, CallControlGridButton>();

	public TabletCallControlGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.tablet_call_control_grid,
				this, true);
		initView();
	}

	private void initView() {
		// Find buttons; the end call button is tagged with its call function
		btn_endcall = (ImageButton) findViewById(R.id.btn_endcall);
		btn_endcall.setTag(Integer.valueOf(14));
		button1 = (CallControlGridButton) findViewById(R.id.button1);
		button2 = (CallControlGridButton) findViewById(R.id.button2);
		button3 = (CallControlGridButton) findViewById(R.id.button3);
		button4 = (CallControlGridButton) findViewById(R.id.button4);
		button5 = (CallControlGridButton) findViewById(R.id.button5);
		rebuild();
	}

	public void rebuild() {

		int iconId = -1;
		boolean toggle = false;
		CallControlGridButton button = null;
		int buttonCount = BUTTON_LEFT;
		TreeMap<Integer, Integer> visibleFunctions = CallFunctionManager.getInstance()
				.getVisibleCallControlFunctions();

		// Slots that no function reaches below are left empty, and the map holds only the
		// buttons shown.
		visibleButtonsMap.clear();
		// Resetting function to -1 and tag to null means a slot left empty by this pass is matched
		// neither by the function lookups nor by findViewWithTag.
		for (CallControlGridButton slot : new CallControlGridButton[] { button1, button2, button3, button4 }) {
			slot.setIcon(-1);
			slot.setToggle(false);
			slot.setFunction(-1);
			slot.setTag(null);
			slot.setTitle(-1);
			slot.setDescription(-1);
			slot.update();
		}

		// TreeMap keys iterate in ascending order, so the smallest index goes to button1. For
		// example, entries {3:0, 7:1, 9:4, 12:5, 20:6} fill button1 to button4 with functions 0,
		// 1, 4 and 5, while function 6 reaches counter 5, matches no slot and is dropped.
		for (Integer index : visibleFunctions.keySet()) {
			button = null;
			iconId = -1;
			toggle = false;
			Integer function = visibleFunctions.get(index);
			int titleId = -1;
			int descriptionId = -1;
			// Codes not listed keep icon, title and description at -1 and toggle false, but still
			// take a slot.
			switch (function) {
			case 0:
				iconId = R.drawable.call_btn_mute;
				toggle = true;
				titleId = R.string.btn_call_mute_value;
				break;
			case 1:
				iconId = R.drawable.call_btn_hold;
				titleId = R.string.btn_call_hold_value;
				break;
			case 4:
				iconId = R.drawable.call_btn_dialpad;
				titleId = R.string.btn_call_keypad_value;
				break;
			case 2:
				CallControllerBusinessLogic callControllerBusinessLogic = ClientCommonApplication
						.getInstance().getCallControllerBusinessLogic();
				// With a Bluetooth device available, the title stays fixed and the description
				// names the current route, checked in the order Bluetooth, speaker, handset, and
				// the button is not a toggle; without one it becomes a speaker toggle with no
				// description.
				if (callControllerBusinessLogic.isBluetoothDeviceAvailable()) {
					titleId = R.string.btn_call_audio_source;
					if (callControllerBusinessLogic.isAudioThroughBluetooth()) {
						iconId = R.drawable.call_btn_bluetooth;
						descriptionId = R.string.btn_call_bluetooth;
					} else if (callControllerBusinessLogic.getSpeakerOn()) {
						iconId = R.drawable.call_btn_speaker;
						descriptionId = R.string.btn_call_speaker_value;
					} else {
						iconId = R.drawable.call_btn_handset;
						descriptionId = R.string.btn_call_handset;
					}
				} else {
					iconId = R.drawable.call_btn_speaker;
					titleId = R.string.btn_call_speaker_value;
					toggle = true;
				}
				break;
			case 3:
				iconId = R.drawable.call_btn_addvideo;
				titleId = R.string.btn_call_add_video;
				break;
			case 12:
				iconId = R.drawable.call_btn_novideo;
				titleId = R.string.video_menu_title_voiceonly;
				break;
			case 5:
				iconId = R.drawable.call_btn_add;
				titleId = R.string.accessibility_newcall;
				break;
			case 6:
				iconId = R.drawable.call_btn_swapcall;
				titleId = R.string.btn_call_swap_value;
				break;
			case 7:
				iconId = R.drawable.call_btn_merge;
				titleId = R.string.btn_call_merge_value;
				break;
			case 8:
				iconId = R.drawable.call_btn_conference;
				titleId = R.string.btn_call_add_participant;
				break;
			case 9:
				iconId = R.drawable.call_btn_transfer;
				titleId = R.string.transfer;
				break;
			case 10:
				iconId = R.drawable.call_btn_conference;
				titleId = R.string.conference;
				break;
			case 11:
				iconId = R.drawable.call_btn_participants;
				titleId = R.string.btn_manage_conference_value;
				break;
			default:
				break;
			}
			switch (buttonCount) {
			case BUTTON_LEFT:
				button = button1;
				break;
			case BUTTON_CENTER_LEFT:
				button = button2;
				break;
			case BUTTON_CENTER_RIGHT:
				button = button3;
				break;
			case BUTTON_RIGHT:
				button = button4;
				break;
			}
			// button is null once four slots are used, so later functions are skipped, but
			// buttonCount still rises.
			if (null != button) {
				button.setIcon(iconId);
				button.setToggle(toggle);
				button.setFunction(function);
				// The tag is the boxed function code, and findViewWithTag compares tags with
				// equals, so the tag lookups find this button by value.
				button.setTag(function);
				button.setTitle(titleId);
				button.setDescription(descriptionId);
				button.update();
				visibleButtonsMap.put(index, button);
			}
			buttonCount++;
		}
		// Overflow ("more options") button
		button5.setIcon(R.drawable.incall_overflow);
		button5.setToggle(false);
		button5.setFunction(13);
		button5.setTag(Integer.valueOf(13));
		button5.setContentDescription(context
				.getString(R.string.accessibility_moreoptions));
		button5.update();
	}

	public void setButtonEnabled(int function, boolean enable) {
		// findViewWithTag searches this view and its descendants and returns the first match; if
		// no button carries the function, nothing changes.
		CallControlGridButton button = (CallControlGridButton) findViewWithTag(function);
		if (button != null) {
			button.setEnabled(enable);
		}
	}

	public void setButtonSelected(int function, boolean select) {
		CallControlGridButton button = (CallControlGridButton) findViewWithTag(function);
		if (button != null) {
			button.setSelected(select);
		}
	}

	public void setButtonIcon(int function, int iconId) {
		// Searches only the slots filled by the last rebuild, stops at the first button with the
		// function, then calls update so the change shows; an absent function is ignored.
		for (Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap
				.entrySet()) {
			if (function == entry.getValue().getFunction()) {
				entry.getValue().setIcon(iconId);
				entry.getValue().update();
				break;
			}
		}
	}

	public void setButtonTitleId(int function, int buttonTitleId) {
		for (Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap
				.entrySet()) {
			if (function == entry.getValue().getFunction()) {
				entry.getValue().setTitle(buttonTitleId);
				entry.getValue().update();
				break;
			}
		}
	}

	public void setButtonDescription(int function, int descriptionId) {
		for (Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap
				.entrySet()) {
			if (function == entry.getValue().getFunction()) {
				entry.getValue().setDescription(descriptionId);
				entry.getValue().update();
				break;
			}
		}
	}

	public void setButtonToggle(int function, boolean toggle) {
		for (Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap
				.entrySet()) {
			if (function == entry.getValue().getFunction()) {
				entry.getValue().setToggle(toggle);
				entry.getValue().update();
				break;
			}
		}
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		btn_endcall.setOnClickListener(l);
		button1.setOnClickListener(l);
		button2.setOnClickListener(l);
		button3.setOnClickListener(l);
		button4.setOnClickListener(l);
		button5.setOnClickListener(l);
	}

}

package com.zalraria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalraria.ui.BindMerchantInfoStep2Activity;
import com.zalraria.ui.BindMerchantInfoStep3Activity;
import com.zalraria.ui.BindMerchantInfoStep3ManualAuditActivity;
import com.zalraria.ui.BindMerchantInfoStep4Activity;
import com.zalraria.ui.ChangeAccountInfoActivity;
import com.zalraria.ui.ChangeMerchantNameActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.MerchantInfoActivity;
import com.zalraria.ui.SelectBankActivity;
import com.zalraria.ui.SelectPicPopupWindow;
import com.zalraria.utils.PayUtils;
import com.zalraria.widget.cityselector.CitySelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.ImageIO;

import stubserver.Accounts;

/** Bind merchant details, merchant info: through the app's own screens against the backend stand-in. */
public class MerchantJobTest extends JobTestBase {

	/**
	 * The phone's media scanner, which the system asks about a file a screen hands the camera to write ("scan_file"):
	 * here the file stays under its own path.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Answers any method by wrapping the path it was given in a file URI under EXTRA_STREAM,
		 * so a caller gets back the same file it named.
		 */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		/**
		 * Returning true marks the provider as loaded; the remaining overrides are never needed
		 * and return null or zero.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void mediaScanner() {
		// Runs before every test so any screen that asks the media store during a photo step
		// reaches this provider.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	@Test
	public void newMerchantBindsFromHomeTile() {
		newUser("13700000001");
		MainActivity main = login("13700000001", "abc12345");
		main.findViewById(R.id.layout_pos_pay).performClick();
		// A user not yet bound is stopped by a dialog whose confirm button leads on to Step 2.
		click(dialog("请实名认证开通POS收款"), "确定");
		BindMerchantInfoStep3Activity s3 = step2(next(main, BindMerchantInfoStep2Activity.class));
		set(s3, R.id.et_credit_card_no, "4392260012345672");
		set(s3, R.id.et_tel, "13700000001");
		s3.findViewById(R.id.btn_next).performClick();
		// The poll stops only when Home shows the bound name with the in-review mark.
		waitFor("the user in review on Home", () -> text(main).contains("张三（审核中）"));
		JSONObject u = server.state.users.get("13700000001");
		// Each expected value is what fill and Step 3 entered: the card typed twice in Step 2, the
		// first branch in the search list, the first city matching "shenzhen" and the credit card
		// number.
		assertEquals("6222020200112233445", u.getString("accNo"));
		assertEquals("102584002015", u.getString("branchCode"));
		assertEquals("440300", u.getString("bankCityCode"));
		assertEquals("4392260012345672", u.getString("creditCardNo"));
		// Once the merchant is under review, the same tile shows a different dialog instead of
		// opening Step 2.
		main.findViewById(R.id.layout_pos_pay).performClick();
		dialog("商户正在审核中");
	}

	@Test
	public void manualAuditUploadsPhotosFromUserTab() throws IOException {
		newUser("13700000002");
		MainActivity main = login("13700000002", "abc12345");
		userInfo(main);
		// The User tab's row is a second way into Step 2, besides Home's tile.
		BindMerchantInfoStep3Activity s3 = step2(next(main, BindMerchantInfoStep2Activity.class));
		s3.findViewById(R.id.text_manual_audit).performClick();
		BindMerchantInfoStep3ManualAuditActivity audit = next(s3, BindMerchantInfoStep3ManualAuditActivity.class);
		audit.findViewById(R.id.imgPhoto).performClick();
		audit.findViewById(R.id.text_upload_photo).performClick();
		// Widths 403, 400, 401, 402 and 410 are all different, so each stored picture can be
		// matched to the step that took it.
		byte[] handheldCard = photo(audit, 410, 300, Color.MAGENTA);
		audit.findViewById(R.id.btn_next).performClick();
		BindMerchantInfoStep4Activity s4 = next(audit, BindMerchantInfoStep4Activity.class);
		s4.findViewById(R.id.img_id_card_a).performClick();
		byte[] idFront = photo(s4, 400, 300, Color.RED);
		s4.findViewById(R.id.img_id_card_b).performClick();
		byte[] idBack = photo(s4, 401, 300, Color.GREEN);
		s4.findViewById(R.id.img_card_a).performClick();
		// The bank card comes from the gallery instead, to cover the picker path of the photo
		// window.
		byte[] card = picked(s4, 402, 300, Color.BLUE);
		s4.findViewById(R.id.img_hand_held_id).performClick();
		s4.findViewById(R.id.layout_photo_tip).performClick();
		byte[] handheld = photo(s4, 403, 300, Color.YELLOW);
		s4.findViewById(R.id.btn_upload).performClick();
		waitFor("the user in review on Home", () -> text(main).contains("张三（审核中）"));
		JSONObject u = server.state.users.get("13700000002");
		assertEquals("1", u.getString("isManualAudit"));
		// resType 01 handheld ID, 02 ID front, 03 ID back, 04 bank card, 05 handheld card (MerchantInfo)
		byte[][] expected = { handheld, idFront, idBack, card, handheldCard };
		// For i = 0 the check compares resType01Url's picture with handheld, so the server should
		// hold a 403-pixel-wide image there; i = 4 expects the 410-wide handheld card under
		// resType05Url.
		for (int i = 0; i < 5; i++)
			assertEquals("resType0" + (i + 1), width(expected[i]), width(served(u.getString("resType0" + (i + 1) + "Url"))));
	}

	@Test
	public void refusedMerchantReappliesWithEarlierPhotos() throws IOException {
		// Starts as a merchant whose record is then marked refused ("2") with a reason, as if a
		// review had turned it down.
		String id = merchant("13700000003", "abc12345");
		JSONObject u = server.state.users.get("13700000003");
		details(u);
		u.put("merchantStatus", "2");
		u.put("refuseReason", "照片不清晰");
		byte[][] earlier = new byte[4][];
		for (int i = 0; i < 4; i++) {
			// Widths 300 to 303 keep the four earlier photos apart; their bytes go in server.files
			// and their URLs in the record, as a served upload would be.
			earlier[i] = jpeg(300 + i, 200, Color.GRAY);
			server.files.put(id + "-old" + i + ".jpg", earlier[i]);
			u.put("resType0" + (i + 1) + "Url", server.baseUrl() + "/files/" + id + "-old" + i + ".jpg");
		}
		MainActivity main = login("13700000003", "abc12345");
		userInfo(main);
		MerchantInfoActivity info = next(main, MerchantInfoActivity.class);
		assertTrue(text(info).contains("照片不清晰"));
		info.findViewById(R.id.btn_reg_merc).performClick();
		BindMerchantInfoStep2Activity s2 = next(info, BindMerchantInfoStep2Activity.class);
		// Step 2 opens already filled from the record's details, so it can go straight on without
		// fill.
		assertEquals("广东省-深圳市", ((TextView) s2.findViewById(R.id.tv_bank_city)).getText().toString());
		s2.findViewById(R.id.btn_next).performClick();
		BindMerchantInfoStep3Activity s3 = next(s2, BindMerchantInfoStep3Activity.class);
		s3.findViewById(R.id.text_manual_audit).performClick();
		BindMerchantInfoStep3ManualAuditActivity audit = next(s3, BindMerchantInfoStep3ManualAuditActivity.class);
		audit.findViewById(R.id.text_upload_photo).performClick();
		// Only the manual-audit photo is new; Step 4 must reuse the four earlier ones.
		photo(audit, 410, 300, Color.MAGENTA);
		audit.findViewById(R.id.btn_next).performClick();
		BindMerchantInfoStep4Activity s4 = next(audit, BindMerchantInfoStep4Activity.class);
		// Step 4 downloads the earlier photos in the background; uploading before all four paths
		// are set would send fewer pictures.
		waitFor("the earlier photos", () -> app.getMerchantInfo().identityPicAPath != null && app.getMerchantInfo().identityPicBPath != null
				&& app.getMerchantInfo().bankCardPicPath != null && app.getMerchantInfo().handheldIdPicPath != null);
		s4.findViewById(R.id.btn_upload).performClick();
		// A new registration puts the merchant status back to "0".
		waitFor("the new registration", () -> "0".equals(u.getString("merchantStatus")));
		// each earlier photo goes back under its own field
		java.util.Map<String, byte[]> sent = server.last("regMerchant").files;
		assertArrayEquals(earlier[0], sent.get("handheldIdPic"));
		assertArrayEquals(earlier[1], sent.get("identityPicA"));
		assertArrayEquals(earlier[2], sent.get("identityPicB"));
		assertArrayEquals(earlier[3], sent.get("bankPicA"));
	}

	@Test
	public void bindingRulesAndErrors() {
		newUser("13700000004");
		MainActivity main = login("13700000004", "abc12345");
		// Step 2 is opened directly, not through Home, since only its checks are under test.
		BindMerchantInfoStep2Activity s2 = start(BindMerchantInfoStep2Activity.class);
		fill(s2);
		// the registration number is checked by the server
		set(s2, R.id.et_organ_id, "12345678");
		// 12345678 is the number the server answers with an error; 88888888 is accepted, the same
		// value details stores.
		s2.findViewById(R.id.btn_next).performClick();
		waitFor("the rejection", () -> "注册编号不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(s2.findViewById(R.id.et_organ_id).isFocused());
		set(s2, R.id.et_organ_id, "88888888");
		set(s2, R.id.et_commit_card_no, "6222020200112233446");
		// The confirm number differs in its last digit, and the toast is read right after the
		// click, so this check happens on the phone before any request.
		s2.findViewById(R.id.btn_next).performClick();
		assertEquals("收款账号与确认账号不一致", ShadowToast.getTextOfLatestToast());
		set(s2, R.id.et_commit_card_no, "6222020200112233445");
		s2.findViewById(R.id.btn_next).performClick();
		BindMerchantInfoStep3Activity s3 = next(s2, BindMerchantInfoStep3Activity.class);
		// a wrong entry puts the cursor in that field
		set(s3, R.id.et_credit_card_no, "43922600123");
		s3.findViewById(R.id.btn_next).performClick();
		assertEquals("请输入正确的信用卡号", ShadowToast.getTextOfLatestToast());
		assertTrue(s3.findViewById(R.id.et_credit_card_no).isFocused());
		set(s3, R.id.et_credit_card_no, "4392260012345678");
		set(s3, R.id.et_tel, "1370000");
		// Seven digits are too few for a phone number.
		s3.findViewById(R.id.btn_next).performClick();
		assertEquals("请输入正确的预留手机号码", ShadowToast.getTextOfLatestToast());
		assertTrue(s3.findViewById(R.id.et_tel).isFocused());
		// the card is verified at the quick-pay server before anything is registered
		set(s3, R.id.et_tel, "13700000004");
		// Unlike 4392260012345672 in the first test, this number passes the phone's checks but
		// fails at the quick-pay server.
		s3.findViewById(R.id.btn_next).performClick();
		waitFor("the failed check", () -> "认证失败，信用卡号有误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("quickpay", server.last("verifyCreditCard").service);
		// No regMerchant request and an unchanged status "0" show that a failed card check stops
		// the binding completely.
		assertNull(server.last("regMerchant"));
		assertEquals("0", server.state.users.get("13700000004").getString("status"));
	}

	@Test
	public void merchantRenamesAndChangesSettlementAccount() throws IOException {
		merchant("13700000005", "abc12345");
		JSONObject u = server.state.users.get("13700000005");
		details(u);
		MainActivity main = login("13700000005", "abc12345");
		userInfo(main);
		MerchantInfoActivity info = next(main, MerchantInfoActivity.class);
		// The account from details, 6222020200112233445, is shown with only its first six and last
		// four digits.
		assertTrue(text(info).contains("622202*********3445"));
		info.findViewById(R.id.btn_change_merchant_name).performClick();
		ChangeMerchantNameActivity rename = next(info, ChangeMerchantNameActivity.class);
		set(rename, R.id.MerchantName, "张三便利店");
		rename.findViewById(R.id.btn_next).performClick();
		waitFor("the new name", rename::isFinishing);
		// The rename screen's result has to reach the info screen before it refreshes the shown
		// name.
		returnResult(info, rename);
		assertEquals("张三便利店", ((TextView) info.findViewById(R.id.text_user_name)).getText().toString());
		assertEquals("张三便利店", u.getString("merchantName"));

		info.findViewById(R.id.btn_change_acc_no).performClick();
		ChangeAccountInfoActivity change = next(info, ChangeAccountInfoActivity.class);
		// Bank name and city come from the record's details.
		assertEquals("中国工商银行", ((TextView) change.findViewById(R.id.tv_bank_name)).getText().toString());
		assertEquals("广东省-深圳市", ((TextView) change.findViewById(R.id.tv_bank_city)).getText().toString());
		change.findViewById(R.id.tv_bank_name).performClick();
		pick(dialog("请选择开户银行"), "招商银行");
		set(change, R.id.et_branch, "深圳");
		change.findViewById(R.id.icon_search_branch).performClick();
		SelectBankActivity bank = next(change, SelectBankActivity.class);
		ListView branches = bank.findViewById(R.id.lv_bank);
		waitFor("branches", () -> branches.getAdapter().getCount() > 0);
		shadowOf(branches).populateItems();
		shadowOf(branches).performItemClick(0);
		// Choosing a branch ends the search screen, whose result fills the branch on the change
		// screen.
		returnResult(change, bank);
		set(change, R.id.et_card_no, "6214830012345678");
		set(change, R.id.et_commit_card_no, "6214830012345678");
		// the change needs a photo of its own
		change.findViewById(R.id.btn_next).performClick();
		assertEquals("未选择身份证件正面照", ShadowToast.getTextOfLatestToast());
		change.findViewById(R.id.imgPicA).performClick();
		change.findViewById(R.id.layout_photo_tip).performClick();
		photo(change, 640, 480, Color.ORANGE);
		change.findViewById(R.id.btn_next).performClick();
		click(dialog("收款信息提交成功，请等待审核"), "确定");
		assertTrue(change.isFinishing());
		assertEquals("6214830012345678", u.getString("accNo"));
		assertEquals("308", u.getString("bankCode"));
		assertEquals("308584000013", u.getString("branchCode"));
		// The camera wrote a 640-pixel-wide JPEG, yet the stored picture is expected to be 498
		// wide, so the server receives a smaller copy, not the raw file.
		assertEquals(498, width(served(u.getString("accountPicUrl"))));
	}

	@Test
	public void avatarFromCameraAndGalleryIsUploaded() throws IOException {
		merchant("13700000006", "abc12345");
		JSONObject u = server.state.users.get("13700000006");
		MainActivity main = login("13700000006", "abc12345");
		userInfo(main);
		MerchantInfoActivity info = next(main, MerchantInfoActivity.class);
		info.findViewById(R.id.layout_head).performClick();
		// The head row opens a popup whose camera button leads to the same photo window the other
		// screens use.
		popup().findViewById(R.id.btn_paizhao).performClick();
		photo(info, 200, 200, Color.CYAN);
		waitFor("the photo uploaded", () -> u.getString("headImgUrl") != null);
		String camera = u.getString("headImgUrl");
		// The camera's picture is 200 pixels wide, so the stored avatar is that picture unscaled.
		assertEquals(200, width(served(camera)));
		// the gallery's picture is uploaded too
		info.findViewById(R.id.layout_head).performClick();
		popup().findViewById(R.id.btn_xiangce).performClick();
		// The gallery button starts a content picker directly on the info screen, not through the
		// photo window.
		Intent gallery = started(info, Intent.ACTION_GET_CONTENT);
		File picked = new File(app.getCacheDir(), "picked.jpg");
		java.nio.file.Files.write(picked.toPath(), jpeg(240, 240, Color.PINK));
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// Only a changed URL shows a second upload; the gallery picture's width is not checked.
		waitFor("the picture uploaded", () -> !camera.equals(u.getString("headImgUrl")));
	}

	// ---- helpers

	/** The next screen the activity asked the system for with this action (camera, gallery). */
	private static Intent started(Activity a, String action) {
		// The one-slot array lets the lambda hand out the intent it polled. Each poll takes one
		// started intent off the shadow's queue, so intents with other actions are passed over and
		// lost.
		Intent[] i = new Intent[1];
		waitFor(action, () -> (i[0] = shadowOf(a).getNextStartedActivity()) != null && action.equals(i[0].getAction()));
		return i[0];
	}

	private View popup() {
		// The popup shown last across the app, so a test must read it right after the click that
		// opened it.
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	/** Opens the User tab and taps the user's row. */
	private static void userInfo(MainActivity main) {
		// the tab bar's button (the Home page has a view of that id too)
		((View) main.findViewById(R.id.layout_discount).getParent()).findViewById(R.id.layout_user).performClick();
		// The user row exists only once the tab's page is built.
		waitFor("the User tab", () -> main.findViewById(R.id.layout_user_info) != null);
		main.findViewById(R.id.layout_user_info).performClick();
	}

	private static void newUser(String tel) {
		// The stored password is the phone number and "abc12345" encrypted as the app does,
		// matching the plain password the tests log in with.
		Accounts.newUser(server.state, tel, PayUtils.encryptPwd(tel, "abc12345"));
	}

	/** The merchant details an approved merchant was bound with (as regMerchant keeps them). */
	private static void details(JSONObject u) {
		// These values match what a bound merchant would have, so screens that read the record
		// show a real bank, city and branch.
		u.put("organId", "88888888");
		u.put("bankCode", "102");
		u.put("bankName", "中国工商银行");
		u.put("branchCode", "102584000002");
		u.put("bankCityCode", "440300");
		u.put("cityCode", "440300");
		u.put("address", "深圳市福田区");
	}

	/** Fills Step 2 as a new merchant: name, ID, registration number, bank, bank city, branch, card twice. */
	private static void fill(BindMerchantInfoStep2Activity s2) {
		set(s2, R.id.et_user_name, "张三");
		set(s2, R.id.et_id_no, "440301199001011234");
		set(s2, R.id.et_organ_id, "88888888");
		// The bank is picked from a dialog list by its shown text.
		s2.findViewById(R.id.tv_bank_name).performClick();
		pick(dialog("请选择开户银行"), "中国工商银行");
		s2.findViewById(R.id.tv_bank_city).performClick();
		CitySelectorActivity city = next(s2, CitySelectorActivity.class);
		set(city, R.id.edit_city, "shenzhen");
		ListView cities = city.findViewById(R.id.search_result);
		shadowOf(cities).populateItems();
		shadowOf(cities).performItemClick(0);
		set(s2, R.id.et_branch, "福田");
		s2.findViewById(R.id.icon_search_branch).performClick();
		SelectBankActivity bank = next(s2, SelectBankActivity.class);
		ListView branches = bank.findViewById(R.id.lv_bank);
		// Branches load from the server, so the list is polled until it has rows.
		waitFor("branches", () -> branches.getAdapter().getCount() > 0);
		shadowOf(branches).populateItems();
		shadowOf(branches).performItemClick(0);
		returnResult(s2, bank);
		set(s2, R.id.et_card_no, "6222020200112233445");
		set(s2, R.id.et_commit_card_no, "6222020200112233445");
	}

	private static BindMerchantInfoStep3Activity step2(BindMerchantInfoStep2Activity s2) {
		// Runs the full Step 2 fill and submit; the server must accept it for Step 3 to start.
		fill(s2);
		s2.findViewById(R.id.btn_next).performClick();
		return next(s2, BindMerchantInfoStep3Activity.class);
	}

	/**
	 * Takes a photo for the screen that asked for one: the photo window, then the camera, which writes a JPEG of
	 * w x h to the file the window named. Returns the JPEG.
	 */
	private static byte[] photo(Activity screen, int w, int h, Color color) throws IOException {
		SelectPicPopupWindow window = next(screen, SelectPicPopupWindow.class);
		window.findViewById(R.id.btn_take_photo).performClick();
		// The camera intent carries the output URI the window chose; the test writes the JPEG at
		// that path, as a real camera would.
		Intent camera = started(window, MediaStore.ACTION_IMAGE_CAPTURE);
		byte[] jpeg = jpeg(w, h, color);
		java.nio.file.Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), jpeg);
		shadowOf(window).receiveResult(camera, Activity.RESULT_OK, null);
		returnResult(screen, window);
		// the app names its copies by the clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return jpeg;
	}

	/** The same from the gallery: the photo window's 从相册选择, then the picker, which answers with a JPEG's URI. */
	private static byte[] picked(Activity screen, int w, int h, Color color) throws IOException {
		SelectPicPopupWindow window = next(screen, SelectPicPopupWindow.class);
		window.findViewById(R.id.btn_pick_photo).performClick();
		Intent gallery = started(window, Intent.ACTION_PICK);
		byte[] jpeg = jpeg(w, h, color);
		// A temp file stands in for a picked gallery item; its file URI is what the picker
		// returns.
		File file = File.createTempFile("picked", ".jpg");
		java.nio.file.Files.write(file.toPath(), jpeg);
		shadowOf(window).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		returnResult(screen, window);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return jpeg;
	}

	private static byte[] jpeg(int w, int h, Color color) throws IOException {
		// An RGB image without alpha, filled with one colour, which the JPEG writer can encode.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static int width(byte[] jpeg) throws IOException {
		// Decodes the bytes and reads the width, which is what the tests use to tell pictures
		// apart.
		return ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth();
	}

	private static byte[] served(String url) {
		// Seven is the length of "/files/", so ".../files/x.jpg" looks up the key "x.jpg" under
		// which the server keeps the upload.
		return server.files.get(url.substring(url.indexOf("/files/") + 7));
	}

	static void set(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Clicks the row of the dialog's list that shows the text. */
	static void pick(Dialog d, String text) {
		// Finds the first ListView in the dialog's decor view, depth first.
		ListView list = (ListView) findList(d.getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				// Rows must be laid out before the shadow can click one.
				shadowOf(list).populateItems();
				shadowOf(list).performItemClick(i);
				return;
			}
		// A missing row fails the test with the text sought, not a later, vaguer error.
		throw new AssertionError("no row " + text);
	}

	/** Gives the result the finished screen set to the one that started it, as the system would. */
	static void returnResult(Activity to, Activity from) {
		// The screen must already have finished; otherwise its result may not be set yet.
		assertTrue(from.isFinishing());
		// Passing the finished screen's own starting intent lets the shadow find the request code
		// the opener used.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static View findList(View v) {
		// Returns the first ListView met in a depth-first walk, or null when there is none.
		if (v instanceof ListView)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findList(((ViewGroup) v).getChildAt(i));
				if (f != null)
					return f;
			}
		return null;
	}
}

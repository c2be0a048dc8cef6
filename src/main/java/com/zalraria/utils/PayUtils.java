/*
 * Static helpers for money strings, masking and spacing card, phone, ID and name text, parsing
 * dates, random strings, regex checks and asset reading. Money values go through BigDecimal and
 * DecimalFormat rather than float arithmetic. Masking builds on maskCard and fillChar, and
 * formatMaskCardNo chains maskCard with the same four-digit grouping that formatCardNo uses. Most
 * methods throw on null input; the date and rounding helpers swallow errors and return their input
 * or null.
 */
package com.zalraria.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.zalraria.App;
import com.zalraria.core.util.MD5Utils;
import com.zalraria.ui.base.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayUtils {

	/**
	 * +1
	 * 
	 * @param s
	 * @return
	 */
	public static String adderIncrease(String s) {
		// An empty string gives "". For "000123" the sum is 124, formatted with six zero-digits as
		// "000124"; values longer than six digits keep all their digits.
		if (s.length() == 0)
			return "";
		else {
			BigDecimal bd = new BigDecimal(s);
			bd = bd.add(new BigDecimal(1));
			DecimalFormat df = new DecimalFormat();
			String style = "";
			style = "000000";
			df.applyLocalizedPattern(style);
			return df.format(bd);
		}
	}

	public static byte[] base64Encode(String data) {
		// Decodes Base64 text with flag 0 (Base64.DEFAULT) into raw bytes.
		return Base64.decode(data, 0);

	}

	/**
	 * 密码加密
	 * 
	 * @param pwd
	 *            用户密码
	 * @param slat
	 *            随机字符串
	 * @return
	 */
	public static String encryptPwd(String pwd, String slat) {
		// Salt is appended, then the result goes through MD5Utils.encrypt three times, each round
		// taking the previous output. If an exception interrupts this, whatever value was reached
		// is returned, possibly the unhashed concatenation.
		String nwPwd = pwd + slat;
		try {
			nwPwd = MD5Utils.encrypt(nwPwd);
			nwPwd = MD5Utils.encrypt(nwPwd);
			nwPwd = MD5Utils.encrypt(nwPwd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nwPwd;
	}

	public static String fillChar(char c, int len) {
		String str = "";
		// A length of zero or less gives "".
		for (int i = 0; i < len; i++) {
			str += c;
		}
		return str;
	}

	/**
	 * 格式化
	 * 
	 * @param amount
	 *            金额
	 * @param pattern
	 *            格视
	 * @return
	 */
	public static String formatAmount(float amount, String pattern) {
		// With the default pattern, 3.5f becomes "3.50".
		if (pattern == null || pattern.equals(""))
			pattern = "#######0.00";

		DecimalFormat df1 = new DecimalFormat(pattern);
		return df1.format(amount);
	}

	/**
	 * 格式金额(保留两位小数，多余位数舍去)
	 * 
	 * @param amount
	 * @param scale
	 * @return
	 */
	public static String formatAmount(String amount, int scale) {
		// Truncates to two decimals with ROUND_DOWN: "0.999" gives "0.99". Unparsable input gives
		// null via round.
		return round(amount, 2, BigDecimal.ROUND_DOWN);
	}

	/**
	 * 格式化
	 * 
	 * @param amount
	 * @param pattern
	 * @return
	 */
	public static String formatAmount(String amount, String pattern) {
		if (pattern == null || pattern.equals(""))
			pattern = "#######0.00";

		DecimalFormat df1 = new DecimalFormat(pattern);
		// The text is trimmed before parsing, so " 12.5 " formats as "12.50".
		return df1.format(new BigDecimal(amount.trim()));
	}

	/**
	 * 分转成元
	 * 
	 * @param amount
	 * @return
	 */
	public static String formatAmountFTY(String amount) {
		BigDecimal b = new BigDecimal(amount);

		// Dividing by 100 always ends exactly, so no ArithmeticException arises. For example,
		// "1234" fen becomes 12.34 and then "12.34".
		BigDecimal d = b.divide(new BigDecimal("100"));
		return formatAmount(d.toString(), null);

	}

	/**
	 * 元转为分
	 * 
	 * @param amount
	 * @return
	 */
	public static String formatAmountYTF(double amount) {
		// The double goes through Double.toString, so 12.5 is parsed as "12.5" and becomes "1250".
		return formatAmountYTF(amount + "");
	}

	/**
	 * 元转为分
	 * 
	 * @param amount
	 * @return
	 */
	public static String formatAmountYTF(String amount) {
		BigDecimal b = new BigDecimal(amount);// 把浮点数用字符串表示，便于计算
		BigDecimal d = b.multiply(new BigDecimal("100"));
		// Rounded half-up to whole fen: "0.125" gives 12.500, then "13".
		return d.setScale(0, BigDecimal.ROUND_HALF_UP).toString();

	}

	/**
	 * 银行卡号每四位之间增加一个空格
	 * 
	 * @param cardNo
	 * @return
	 */
	public static String formatCardNo(String cardNo) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(cardNo);
		// The loop re-reads the growing length and inserts a space at every fifth slot:
		// "1234567890123456" becomes "1234 5678 9012 3456".
		for (int i = 0; i < buffer.length(); i++) {
			if ((i + 1) % 5 == 0) {
				buffer.insert(i, ' ');
			}
		}

		return buffer.toString();
	}

	/**
	 * 格式日期
	 * 
	 * @param date
	 * @return
	 */
	public static String formatDate(String date) {
		return formatDate(date, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 格式日期
	 * 
	 * @param date
	 * @param inPattern
	 * @param outPattern
	 * @return
	 */
	public static String formatDate(String date, String inPattern, String outPattern) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(inPattern);
			Date newDate = sdf.parse(date);
			// If parsing or formatting fails, the input string is returned unchanged.
			date = new SimpleDateFormat(outPattern).format(newDate);
		} catch (Exception e) {
		}
		return date;
	}

	/**
	 * 格式日期
	 * 
	 * @param date
	 * @param pattern
	 * @return
	 */
	public static String formatDate(Date date, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);

		return sdf.format(date);
	}

	/**
	 * 格视化银行卡号
	 * 
	 * @param cardNo
	 * @return
	 */
	public static String formatMaskCardNo(String cardNo) {
		// The mask comes first, then grouping: "1234567890123456" becomes "123456******3456", then
		// "1234 56** **** 3456".
		cardNo = maskCard(cardNo);
		StringBuffer buffer = new StringBuffer();
		buffer.append(cardNo);
		for (int i = 0; i < buffer.length(); i++) {
			if ((i + 1) % 5 == 0) {
				buffer.insert(i, ' ');
			}
		}
		return buffer.toString();
	}

	/**
	 * 格式掩码化身份证号
	 * 
	 * @param identityNo
	 * @return
	 */
	public static CharSequence formatMaskIdentityNo(String identityNo) {
		return maskCard(identityNo);
	}

	/**
	 * 格式掩码化用户姓名
	 * 
	 * @param name
	 * @return
	 */
	public static CharSequence formatMaskName(String name) {
		// Two characters hide the first one, three hide the middle one, and longer names keep only
		// the first and last: "abcd" becomes "a**d". Names of one or zero characters come back
		// unchanged.
		if (name.length() == 2) {
			name = "*" + name.substring(1);
		} else if (name.length() == 3) {
			name = name.substring(0, 1) + "*" + name.substring(2);
		} else if (name.length() > 3) {
			name = name.substring(0, 1) + fillChar('*', name.length() - 2) + name.substring(name.length() - 1);
		}
		return name;
	}

	/**
	 * 手机号码掩码化
	 * 
	 * @param number
	 * @return
	 */
	public static String formatMaskPhoneNumber(String number) {
		if (number.length() >= 7) {
			// "12345678901" becomes "123 **** 8901". Lengths 3 to 6 only get a space after the
			// third character, and shorter input is returned as is.
			number = number.substring(0, 3) + " **** " + number.substring(7);
		} else if (number.length() >= 3) {
			number = number.substring(0, 3) + " " + number.substring(3);
		}
		return number;
	}

	/**
	 * 格式化手机号码
	 * 
	 * @param number
	 * @return
	 */
	public static String formatPhoneNumber(String number) {
		if (number.length() > 7) {
			// "12345678901" becomes "123 4567 8901", and "1234567" becomes "123 4567". Three
			// characters or fewer are returned unchanged.
			number = number.substring(0, 3) + " " + number.substring(3, 7) + " " + number.substring(7);
		} else if (number.length() > 3) {
			number = number.substring(0, 3) + " " + number.substring(3);
		}
		return number;
	}

	public static String getFromAssets(Activity ctx, String fileName) {
		String result = "";
		InputStream in = null;
		try {
			in = ctx.getResources().getAssets().open(fileName);
			// 获取文件的字节数
			int lenght = in.available();
			// 创建byte数组
			byte[] buffer = new byte[lenght];
			// 将文件中的数据读到byte数组中
			in.read(buffer);
			// The buffer is sized by available() and filled with one read call, then decoded as
			// UTF-8. On any error the result stays "".
			result = new String(buffer, "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * 获取图片
	 * 
	 * @param c
	 * @param imgName
	 * @return
	 */
	public static Bitmap getImageFromAssetsFile(Context c, String imgName) {
		Bitmap image = null;
		AssetManager am = c.getResources().getAssets();
		try {
			InputStream is = am.open(imgName);
			// Returns null if the asset cannot be opened; decodeStream also returns null when the
			// bytes are not an image.
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;

	}

	/**
	 * 获取制定长度的随机数字
	 * 
	 * @param len
	 * @return
	 */
	public static String getRandomNumber(int len) {
		String str = "";
		Random rand = new SecureRandom();
		for (int i = 0; i < len; i++) {
			// Each position is an independent digit from 0 to 9 taken from SecureRandom, so
			// leading zeros are possible.
			str += String.valueOf(rand.nextInt(10));
		}

		return str;
	}

	/**
	 * 获取随机字符串
	 * 
	 * @param length
	 *            要生成的字符串的长度
	 * @return 随机字符串
	 */
	public static String getStringRandom(int length) {

		String val = "";
		Random random = new SecureRandom();

		// 参数length，表示生成几位随机数
		for (int i = 0; i < length; i++) {

			// Each position is a letter or a digit with equal chance. A letter starts from 65
			// ('A') or 97 ('a') and adds 0 to 25.
			String charOrNum = random.nextInt(2) % 2 == 0 ? "char" : "num";
			// 输出字母还是数字
			if ("char".equalsIgnoreCase(charOrNum)) {
				// 输出是大写字母还是小写字母
				int temp = random.nextInt(2) % 2 == 0 ? 65 : 97;
				val += (char) (random.nextInt(26) + temp);
			} else if ("num".equalsIgnoreCase(charOrNum)) {
				val += String.valueOf(random.nextInt(10));
			}
		}
		return val;
	}

	/**
	 * 获取32位的UUID
	 * 
	 * @return
	 */
	public static String getUUID() {

		// Removes the four hyphens from the 36-character form, leaving 32 hex characters.
		String s = UUID.randomUUID().toString();
		// 去掉“-”符号
		return s.substring(0, 8) + s.substring(9, 13) + s.substring(14, 18) + s.substring(19, 23) + s.substring(24);
	}

	/**
	 * 身份证号验证
	 *
	 * @return
	 */
	public static boolean idCardNumber(String idCardNO) {
		// matches() needs the whole string to fit, so the string must be exactly 15 digits, or 17
		// digits followed by a digit, X or x.
		return isCorrect("^\\d{15}|^\\d{17}([0-9]|X|x)$", idCardNO);
	}

	/**
	 * 判断字符串是否符合正则表达式
	 * 
	 * @param regex
	 * @param str
	 */
	public static boolean isCorrect(String regex, String str) {
		Pattern p = Pattern.compile(regex);
		// The whole string must match; str must be non-null.
		Matcher m = p.matcher(str);
		return m.matches();
	}

	/**
	 * 判断是否是手机号
	 * 
	 * @param mobileNumber
	 * @return
	 */
	public static boolean isMobileNO(String mobileNumber) {
		if (TextUtils.isEmpty(mobileNumber))
			return false;

		// Exactly 11 digits, the first being 1.
		return mobileNumber.matches("[1]\\d{10}");
	}

	public static String maskCard(String str) {
		int len = str.length();
		// Ten characters or fewer are returned unmasked. Longer input keeps its first 6 and last 4
		// characters: 18 characters give 6 + 8 stars + 4.
		if (len <= 10)
			return str;
		else {
			String fill = PayUtils.fillChar('*', len - 10);
			return str.substring(0, 6) + fill + str.substring(len - 4, len);
		}
	}

	/**
	 * 替换app_名称等
	 * 
	 * @param activity
	 * @param txt
	 * @return
	 */
	public static String parseString(final BaseActivity activity, String txt) {
		if (txt != null) {
			try {
				if (txt.indexOf("[app_name]") >= 0) {
					txt = txt.replace("[app_name]", App.instance.getAppName());
				}
			} catch (Exception e) {
				// If the app-name lookup fails, the text is returned without the other
				// placeholders replaced. A failure in the later group keeps any replacements
				// already made.
				return txt;
			}
			try {
				if (txt.indexOf("[company_short_name]") >= 0) {
					txt = txt.replace("[company_short_name]", App.instance.getCompanyShortName());
				}
				if (txt.indexOf("[tel]") >= 0) {
					txt = txt.replace("[tel]", App.instance.getTel());
				}
				if (txt.indexOf("[company_name]") >= 0) {
					txt = txt.replace("[company_name]", App.instance.getCompanyName());
				}
			} catch (Exception e) {
			}

		}
		return txt;
	}

	public static String round(String s, int scale, int mode) {
		String result = null;
		try {
			// A negative scale, or s that is null or not a number, lands in the catch and yields
			// null. round("1.239", 2, ROUND_DOWN) gives "1.23".
			if (scale < 0) {
				throw new IllegalArgumentException("The scale must be a positive integer or zero");
			}
			BigDecimal b = new BigDecimal(s);
			result = b.setScale(scale, mode).toString();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 显示多久之前
	 * 
	 * @param time
	 * @param pattern
	 * @return
	 */
	public static String showTime(final Date time, final String pattern) {
		String ftime = "";

		if (time != null) {
			Date nowTime = new Date(System.currentTimeMillis());
			// The absolute value means future times are described the same way as past ones.
			long diff = Math.abs(nowTime.getTime() - time.getTime());

			if (diff < (1000 * 60)) {
				ftime = "刚刚";
			} else if (diff >= (1000 * 60) && diff < (1000 * 60 * 60)) {
				// Whole minutes, truncated: 150000 ms gives "2分钟前".
				ftime = (diff / (1000 * 60)) + "分钟前";
			} else if (diff >= (1000 * 60 * 60) && diff < (1000 * 60 * 60 * 24)) {
				// 5400000 ms (90 minutes) gives 5400000 / 3600000 = 1, so "1小时前".
				ftime = (diff / (1000 * 60 * 60)) + "小时前";
			} else if (diff >= (1000 * 60 * 60 * 24) && diff < (1000L * 60 * 60 * 24 * 30)) {
				ftime = (diff / (1000 * 60 * 60 * 24)) + "天前";
			} else {
				// Thirty days or more show the absolute time instead. A null time gives "".
				ftime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time).toString();

			}
		}
		return ftime;
	}
}

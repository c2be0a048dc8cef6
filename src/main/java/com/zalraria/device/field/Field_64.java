/*
 * Computes a message's field 64 MAC: sets an 8-byte placeholder in field 64, packs the message,
 * trims the bytes and passes them to the controller's calcMac, returning null if that call throws.
 */
package com.zalraria.device.field;

import com.zalraria.core.protocol.message.Authentic;
import com.zalraria.device.controller.DeviceController;

public class Field_64 {
    public static byte[] getMsgAuthCode(DeviceController driver, Authentic authentic) {
        //设置64域
        byte[] MSK = new byte[8];
        authentic.setMsgAuthCode(MSK);

        //获取64域加密前数据
        byte[] authenticBytes = authentic.pack();
        //截取参与MAC计算的数据，最多1000字节
        byte[] sign;
        // Packed data longer than 1000 bytes (1024 - 24) is cut to its first 1000; shorter data
        // loses its trailing 8 placeholder bytes, so 120 packed bytes give 112.
        if(authenticBytes.length > 1024 - 24) {
            sign = new byte[1024 - 24];
            System.arraycopy(authenticBytes, 0, sign, 0, sign.length);
        } else { //去除64域数据
            sign = new byte[authenticBytes.length - 8];
            System.arraycopy(authenticBytes, 0, sign, 0, sign.length);
        }

        //计算MAC
        byte[] macData = null;
        try {
            macData = driver.calcMac(sign);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return macData;
    }
}

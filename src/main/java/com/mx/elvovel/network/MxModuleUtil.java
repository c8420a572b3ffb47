/*
 * Builds and parses the binary frames exchanged with the device over TcpClient. An outgoing frame
 * is a two-byte head, a two-byte length, a four-byte command prefix, a two-byte payload length and
 * then the payload; shortToByteArray writes the shorts big-endian and byteMerger joins the pieces.
 * parse reads replies at the same offsets: bytes 5 to 7 are the prefix's last three bytes, and the
 * payload starts at offset 10. Reading the AP config stores its payload in ConnectManager,
 * updateApStationConfig rewrites the SSID and key region, and a write reply triggers
 * createWifiReset.
 */
package com.mx.elvovel.network;

import com.mx.elvovel.logic.ConnectManager;
import com.mx.elvovel.util.DmHelpUtil;
import com.mx.elvovel.util.LogUtil;

public class MxModuleUtil {

    /**
     * The frame is 10 bytes in all: the 4 header bytes plus the 6 counted by frame_length.
     */
    public static void readApStationConfig() {
        byte[] data = {0, 2, 65, 1};
        short dataLen = 1;
        byte[] data2 = shortToByteArray(dataLen);
        byte[] data3 = byteMerger(data, data2);

        short head = -17664;
        // frame_length counts everything after the head and itself, here the prefix plus the
        // length field, which is 6.
        short frame_length = (short) data3.length;
        byte[] head_byte = shortToByteArray(head);
        byte[] frame_length_byte = shortToByteArray(frame_length);
        byte[] data4 = byteMerger(head_byte, frame_length_byte);
        byte[] data5 = byteMerger(data4, data3);
        LogUtil.d("readApStationConfig() data5:" + DmHelpUtil.bytesToHexString(data5));
        TcpClient.sendCmd(data5);
    }

    /**
     * data must be at least 192 bytes long, or the size of data_suf goes negative and the
     * allocation throws. Bytes 0 to 95 and 192 onward are kept, and bytes 96 to 191 become the
     * SSID padded or cut to 32 bytes followed by the key padded or cut to 64.
     */
    public static void updateApStationConfig(byte[] data, String ssid, String key) {
        // getBytes uses the platform default charset, so a non-ASCII SSID can take more than one
        // byte per character out of the 32.
        byte[] ssid_byte = fillbyte(32, ssid.getBytes());
        byte[] key_byte = fillbyte(64, key.getBytes());
        byte[] data_pre = new byte[96];
        byte[] data_suf = new byte[data.length - 96 - 96];
        System.arraycopy(data, 0, data_pre, 0, data_pre.length);
        System.arraycopy(data, 192, data_suf, 0, data_suf.length);
        byte[] data2 = byteMerger(ssid_byte, key_byte);
        byte[] data3 = byteMerger(data_pre, data2);
        byte[] data4 = byteMerger(data3, data_suf);

        byte[] data1 = {0, 4, 65, 1};
        // Here the length is the real payload size; for example, a 300-byte block gives a length
        // field of {1, 44}.
        short dataLen = (short) data4.length;
        data2 = shortToByteArray(dataLen);
        byte[] data5 = byteMerger(data1, data2);
        data5 = byteMerger(data5, data4);
        short frame_length = (short) data5.length;
        short head = -17664;
        byte[] head_byte = shortToByteArray(head);
        byte[] frame_length_byte = shortToByteArray(frame_length);
        byte[] data6 = byteMerger(head_byte, frame_length_byte);
        byte[] data7 = byteMerger(data6, data5);
        LogUtil.d("updateApStationConfig() data6:" + DmHelpUtil.bytesToHexString(data7));
        TcpClient.sendCmd(data7);
    }

    public static void createWifiReset() {
        byte[] data = {0, 1, 67, 1};
        short dataLen = 1;
        byte[] data2 = shortToByteArray(dataLen);
        byte[] data3 = byteMerger(data, data2);
        short head = -17664;
        short frame_length = (short) data3.length;
        byte[] head_byte = shortToByteArray(head);
        byte[] frame_length_byte = shortToByteArray(frame_length);
        byte[] data4 = byteMerger(head_byte, frame_length_byte);
        byte[] data5 = byteMerger(data4, data3);
        LogUtil.d("createWifiReset() data5:" + DmHelpUtil.bytesToHexString(data5));
        TcpClient.sendCmd(data5);
    }

    public static void parse(byte[] recv) {
        if (recv == null) {
            return;
        }
        LogUtil.d("parse() recv.len=" + recv.length);
        LogUtil.d("parse() recv=" + DmHelpUtil.bytesToHexString(recv));
        // A shorter message cannot hold offsets 5 to 7, which are read below.
        if (recv.length < 8) {
            return;
        }
        byte type = recv[6];
        byte source = recv[7];
        byte crud = recv[5];
        if (type == 0x41 && source == 0x01) {// 获取到了ap配置信息
            // Either a write-type reply or any 11-byte reply counts as a successful write, and the
            // reset command is sent straight after it.
            if (crud == 0x04 || recv.length == 11) {
                ConnectManager.getIns().setConfigCode(ConnectManager.CONFIG_CODE_WRITE_OK);
                createWifiReset();
            } else {
                // The payload must reach past the 32-byte SSID at payload offset 96, which means
                // at least 138 bytes in all.
                if (recv.length < 10 + 96 + 32) {
                    return;
                }
                byte[] data = new byte[recv.length - 10]; // data是数据内容
                System.arraycopy(recv, 10, data, 0, data.length);
                byte[] ssid_byte = new byte[32]; // data里面第96-128个字节是ssid的值
                System.arraycopy(data, 96, ssid_byte, 0, ssid_byte.length);
                LogUtil.d("------>" + (new String(filterStrOfBytes(ssid_byte))).trim());
                // The whole payload is stored, in the layout that updateApStationConfig expects:
                // the SSID at 96, followed by the 64-byte key region.
                ConnectManager.getIns().setApStationBytes(data);
                ConnectManager.getIns().setConfigCode(ConnectManager.CONFIG_CODE_READ_OK);
            }

        }
    }

    /**
     * Returns a new array holding byte_1 followed by byte_2; neither input may be null.
     */
    public static byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
        byte[] byte_3 = new byte[byte_1.length + byte_2.length];
        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
        return byte_3;
    }

    /**
     * Big-endian, high byte first: 6 becomes {0, 6} and 300 becomes {1, 44}. The 0xff mask keeps a
     * negative short to its own two bytes despite sign extension.
     */
    public static byte[] shortToByteArray(short s) {
        byte[] targets = new byte[2];//两个字节存放
        for (int i = 0; i < targets.length; i++) {
            int offset = (targets.length - 1 - i) * 8;//每8位（1个字节），目标放置到字节数组中，但是却只取前最后8bit放置到字节数组中，通过（s >>> offset）&0xff实现
            //例如s为 第1个字节值1字节值2，g共2字节，targets[0]取出字节值1放置如引索0，targets[1]取出字节值2放置如引索1
            targets[i] = (byte) ((s >>> offset) & 0xff);
        }
        return targets;
    }

    // 过滤字符串中字节末尾的'\0'字符
    public static byte[] filterStrOfBytes(byte[] oldBytes) {
        // The output keeps the input's length. Bytes from the first zero onward stay zero, and
        // String.trim strips them later.
        byte[] newBytes = new byte[oldBytes.length];
        for (int i = 0; i < (oldBytes.length); i++) {
            if (oldBytes[i] != '\0') {
                newBytes[i] = oldBytes[i];
            } else {
                break;
            }
        }
        return newBytes;
    }

    // 向"指定NBytes长度的byte[]"中填充数据，不满则填\0
    public static byte[] fillbyte(int NBByteToWrite, byte[] DataToWrite) {
        byte[] fullByteArrayToWrite = new byte[NBByteToWrite];
        if (DataToWrite == null) {
            return fullByteArrayToWrite;//说明是空，就把填满\0的固定长度字节数组返回即可
        }
        // At most NBByteToWrite bytes are copied, so longer data is cut: fillbyte(2, {1,2,3})
        // gives {1,2}, and fillbyte(4, {1,2}) gives {1,2,0,0}.
        for (int J = 0; J < (NBByteToWrite); J++) {
            if (J < DataToWrite.length) {
                fullByteArrayToWrite[J] = DataToWrite[J];
            } else {
                fullByteArrayToWrite[J] = 0;
            }
        }
        return fullByteArrayToWrite;
    }
}

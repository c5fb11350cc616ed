package com.brimetra.io.file;

import com.brimetra.io.util.StringOp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * UserProp can manage the users and privileges of the program.
 */
public class UserProp {

    private Properties properties;

    public UserProp() {
        this.properties = new Properties();
    }

    /**
     * Remove a user.
     * @param name
     */
    public void removeUser(String name) {
        properties.remove(name);
    }

    /**
     * Add a new user
     * @param name User name.
     * @param pass User password.
     * @param privs Privileges of this new user.
     */
    public void addUser(String name, String pass, byte[] privs) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        properties.setProperty(name, hashPasswd(pass, salt) + "," + getPrivsStr(privs));
    }

    /**
     * Change a privilege of a user.
     * @param name User name.
     * @param privIndex Index of the privilege.
     * @param value Value of the changed privilege.
     */
    public void setPriv(String name, int privIndex, boolean value) {
        String settingStr = properties.getProperty(name);
        if (settingStr != null) {
            String[] setting = settingStr.split(",", -1);
            //password hash = setting[0]
            byte[] privs = parserPrivsStr(setting[1]);
            privs = setBit(privs, privIndex, value);
            properties.setProperty(name, setting[0] + "," + getPrivsStr(privs));
        }
    }

    /**
     * Reset all privileges of a user.
     * @param name User name.
     * @param privs New value of all privileges.
     */
    public void setPrivs(String name, byte[] privs) {
        String settingStr = properties.getProperty(name);
        if (settingStr != null) {
            String[] setting = settingStr.split(",");
            properties.setProperty(name, setting[0] + "," + getPrivsStr(privs));
        }
    }

    /**
     * Get the value of a privilege of a user.
     * @param name User name.
     * @param privIndex Index of the privilege.
     * @return
     */
    public boolean hasPriv(String name, int privIndex) {
        String settingStr = properties.getProperty(name);
        if (settingStr != null) {
            String[] setting = settingStr.split(",", -1);
            //password hash = setting[0]
            byte[] privs = parserPrivsStr(setting[1]);
            return getBit(privs, privIndex);
        }
        return false;
    }

    /**
     * Get the existence of a user.
     * @param username User name.
     * @return
     */
    public boolean hasUser(String username) {
        return properties.getProperty(username) != null;
    }

    /**
     * Check the password of a user.
     * @param name User name.
     * @param pwd User password.
     * @return If the password is correct return 'true', otherwise return 'false'
     */
    public boolean checkPasswd(String name, String pwd) {
        String settingStr = properties.getProperty(name);
        if (settingStr != null) {
            String[] setting = settingStr.split(",");
            String password = setting[0];
            // a hash without '$' is an unsalted MD5 one, from files saved before salts
            int cut = password.indexOf('$');
            if (cut < 0) {
                return StringOp.encodeMD5(pwd).equals(password);
            }
            return hashPasswd(pwd, Base64.getDecoder().decode(password.substring(0, cut))).equals(password);
        }
        return false;
    }

    /**
     * Get all the user names stored in this UserProp object.
     * @return All the user names in this UserProp object.
     */
    public String[] getUserNames() {
        return properties.keySet().toArray(new String[0]);
    }

    /**
     * Save this UserProp object to a file.
     * @param filePath Path of the saved file.
     * @throws IOException
     */
    public void saveProp(String filePath) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            this.properties.store(out, "");
        } finally {
            if (out != null)
                out.close();
        }
    }

    /**
     * Load a UserProp from a stored UserProp file.
     * @param filePath Path of the stored file.
     * @return New UserProp object will be returned.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static UserProp loadProp(String filePath) throws FileNotFoundException, IOException {
        Properties properties = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(filePath);
            properties.load(in);
        } finally {
            if (in != null)
                in.close();
        }
        UserProp result = new UserProp();
        result.properties = properties;
        return result;
    }

    /**
     * Salted PBKDF2 hash of a password: salt and hash in Base64, joined by '$'.
     */
    private static String hashPasswd(String pass, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), salt, 65536, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Parser a hex string to a byte array
     * @param str
     * @return
     */
    private static byte[] parserPrivsStr(String str) {
        if (str.equals("")) {
            return new byte[0];
        }
        String[] privsStrs = str.split(" ");
        byte[] privs = new byte[privsStrs.length];
        for (int i = 0; i < privsStrs.length; i++) {
            privs[i] = (byte) Integer.parseInt(privsStrs[i], 16);
        }
        return privs;
    }

    /**
     * Get a hex string got from byte array.('35 F3 21 ...')
     * @param privs
     * @return
     */
    private static String getPrivsStr(byte[] privs) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        String result = "";
        for (int i = 0; i < privs.length; i++) {
            byte privByte = privs[i];
            result += hexDigits[(privByte >>> 4) & 0X0F];
            result += hexDigits[privByte & 0X0F];
            if (i < privs.length - 1)
                result += " ";
        }
        return result;
    }

    // Bit manage, index starts with 0.
    private static boolean getBit(byte[] bytes, int index) {
        int bIndex = (int) (Math.floor(index / 8.0));
        int b = 1 << (index % 8);
        if (bytes != null && bytes.length >= bIndex + 1 && (bytes[bIndex] & b) == b)
            return true;
        return false;
    }

    private static byte[] setBit(byte[] bytes, int index, boolean value) {
        int bIndex = (int) (Math.floor(index / 8.0));
        int b = 1 << (index % 8);
        if (bytes == null)
            bytes = new byte[bIndex + 1];
        if (bytes.length <= bIndex) {
            byte[] tmp = new byte[bIndex + 1];
            System.arraycopy(bytes, 0, tmp, 0, bytes.length);
            bytes = tmp;
        }
        if (value)
            bytes[bIndex] |= b;
        else
            bytes[bIndex] &= ~b;

        return bytes;
    }

}

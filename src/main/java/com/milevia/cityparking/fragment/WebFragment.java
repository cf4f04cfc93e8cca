/*
 * Bridges card scanning between a web page and a native recognition SDK. After the view is
 * created, this fragment registers itself as the scan callback, so requests arriving through
 * OnSDKScanCallback start an ID-card or bank-card scan. The SDK then calls back here, and each
 * result is turned into JSON and passed to the page's scanIDCardResult or scanBankCardResult
 * function in currentWebView. scanType and type remember the last request and decide how failures
 * and side mismatches are reported. The engines are released on cancel, on request from the page
 * and in onDestroy.
 */
package com.milevia.cityparking.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.milevia.cityparking.configs.Utils;
import com.milevia.cityparking.interfaces.OnSDKScanCallback;

import dalravex.bankcard.BankManager;
import dalravex.bankcard.DataCallBack;
import dalravex.bankcard.EXBankCardInfo;
import dalravex.engine.EngineManager;
import dalravex.exocrengine.EXIDCardResult;
import dalravex.idcard.IDCardManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WebFragment extends BaseWebFragment implements OnSDKScanCallback, IDCardManager.IDCallBack, DataCallBack {

    /**
     * Set to 1 for an ID-card scan and 2 for a bank-card scan; only the value 1 changes how
     * failures are handled.
     */
    private int scanType;
    /**
     * The side requested by the page: "face" (ignoring case) selects one side, and any other value
     * selects the other.
     */
    private String type;


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setOnSDKScanCallback(this);
    }

    /************身份证识别的回调************/
    @Override
    public void onRecSuccess(int idType, EXIDCardResult result) {
        System.out.println(result.cardnum + " // " + result.validdate);
        // A type 1 result must come from a "face" request and a type 2 result from any other
        // request. On a mismatch a toast is shown and the page gets no callback.
        if (result.type == 1 && !type.equalsIgnoreCase("face")) {
            Toast.makeText(requireContext(), "识别失败,请选择身份证人像面图片", Toast.LENGTH_SHORT).show();
            return;
        }

        if (result.type == 2 && type.equalsIgnoreCase("face")) {
            Toast.makeText(requireContext(), "识别失败,请选择身份证国徽面图片", Toast.LENGTH_SHORT).show();
            return;
        }

        // For example, a "face" request with a type 1 result yields {name, cardno, address,
        // type:"face", imgsrc}, while type 2 yields only validdate, type and imgsrc. Any other
        // result type sends an empty object.
        JSONObject json = new JSONObject();
        if (result.type == 1) {
            try {
                json.put("name", result.name);
                json.put("cardno", result.cardnum);
                json.put("address", result.address);
                json.put("type", type);
                json.put("imgsrc", Utils.bitmapToBase64(result.stdCardIm));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (result.type == 2) {
            try {
                json.put("validdate", result.validdate);
                json.put("type", type);
                json.put("imgsrc", Utils.bitmapToBase64(result.stdCardIm));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The JSON's string form is spliced in directly as the script call's argument; the
        // script's return value is ignored.
        currentWebView.evaluateJavascript("javascript:scanIDCardResult(" + json + ")", s -> {
        });
    }

    @Override
    public void onRecSuccess(int resultType, EXBankCardInfo bankCardInfo) {

        JSONObject json = new JSONObject();
        try {
            json.put("cardno", bankCardInfo.strNumbers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the recognized card number is passed to the page.
        currentWebView.evaluateJavascript("javascript:scanBankCardResult(" + json + ")", s -> {
        });

    }

    @Override
    public void onRecCanceled(int idType) {
        release();
    }

    @Override
    public void onRecFailed(int idType, Bitmap bitmap) {

        // A failed ID-card scan still sends the page the requested side and the captured image,
        // but no recognized fields. A failed bank-card scan only shows the toast, and a timeout
        // shows a different toast and calls nothing.
        if (idType == CARD_CODE_FAIL) {
            Toast.makeText(requireContext(), "识别失败", Toast.LENGTH_SHORT).show();
            if (scanType == 1) {
                JSONObject json = new JSONObject();
                try {
                    json.put("type", type);
                    json.put("imgsrc", Utils.bitmapToBase64(bitmap));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //激活js方法
                currentWebView.evaluateJavascript("javascript:scanIDCardResult(" + json + ")", s -> {
                });
            }
        } else if (idType == CARD_CODE_TIMEOUT) {
            Toast.makeText(requireContext(), "识别超时", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onCameraDenied() {
        Toast.makeText(requireContext(), "相机权限被禁止", Toast.LENGTH_SHORT).show();
    }


    private void startScanIDCard(String type) {
        scanType = 1;
        this.type = type;
        // The engine is initialized before every ID scan and shut down again in release().
        EngineManager.getInstance().initEngine(requireActivity());

        IDCardManager.getInstance().setView(null);
        IDCardManager.getInstance().setScanMode(IDCardManager.ID_IMAGEMODE_HIGH, 10);
        IDCardManager.getInstance().setShowLogo(false);
        IDCardManager.getInstance().setAutoFlash(true);
        IDCardManager.getInstance().setPhotoRecUseOriginalImg(false);
        // The boolean picks the side to scan and is true only when type is "face".
        IDCardManager.getInstance().recognizeWithSide(this, requireContext(), type.equalsIgnoreCase("face"));
    }

    private void startScanBankCard() {
        scanType = 2;
        BankManager.getInstance().setView(null);
        BankManager.getInstance().showLogo(false);
        BankManager.getInstance().setPackageName(requireContext().getPackageName());
        BankManager.getInstance().setRecoSupportOrientation(BankManager.supportOrientations.allSupport);
        BankManager.getInstance().setAutoFlash(true);
        BankManager.getInstance().setPhotoRecUseOriginalImg(false);
        BankManager.getInstance().recognize(this, requireContext());
    }

    @Override
    public void onScanIDCard(String type) {
        startScanIDCard(type);
    }

    @Override
    public void onScanBankCard() {
        startScanBankCard();
    }

    @Override
    public void onReleaseSDK() {
        release();
    }

    /**
     * Reached from cancel, onReleaseSDK and onDestroy, so it can run more than once for one scan.
     */
    private void release() {
        EngineManager.getInstance().finishEngine();
        BankManager.getInstance().stopRecognize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

}

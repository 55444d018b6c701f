/*
 * Asynchronous HTTP helpers over HttpURLConnection. Each public Get or Post variant wraps its
 * callback and ends in SimpleInvoke, which starts a new thread that retries the blocking
 * SyncSimpleInvokeRaw and calls the callback from that thread. Typed variants turn their bodies
 * into UTF-8 bytes (plain text, JSON via Gson, URL-encoded forms) and set Content-Type on a
 * ReqOption before delegating to Post. ReqOption carries per-request settings, where a negative
 * value or null selects a default, plus a Status whose byte counter is updated while a response
 * downloads. Failures reach the callbacks as null.
 */
package com.telvetro.jean;

import android.util.Log;

import com.telvetro.jean.exception.ParseMalformationException;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientHelper {

  public static final int HTTP_STATUS_OK = 200;
  public static final int HTTP_STATUS_NOT_FOUND = 404;
  public static final int HTTP_STATUS_SERVER_INTERNAL_ERROR = 500;
  ///
  private static final String TAG = "HttpClientHelper";
  /**
   * Chunk size used to read responses whose length is unknown.
   */
  private static final int BUFF_SIZE = 8 * 1024;

  private static final int DEFAULT_RETRY_COUNT = 60;
  private static final long DEFAULT_TIME_OUT_MS = 5 * 1000;
  /**
   * With 3, the third ParseMalformationException thrown by the callback ends the request with
   * null.
   */
  private static final int DEFAULT_PARSE_MALFORMATION_TOLERATE_COUNT = 3;
  /**
   * Minimum gap between download progress callbacks. SimpleInvoke writes it into the caller's
   * ReqOption when the interval is unset.
   */
  private static final long DEFAULT_DOWNLOAD_BYTE_REORT_INTERVAL_MS = 500;

  public static final String Content_Type_Binary = "application/octet-stream";
  public static final String Content_Type_PlainText = "text/plain; charset=UTF-8";
  public static final String Content_Type_Form = "application/x-www-form-urlencoded; charset=UTF-8";
  public static final String Content_Type_Xml = "text/xml; charset=UTF-8";
  public static final String Content_Type_Json = "application/json; charset=UTF-8";
  public static final String Content_Type_Html = "text/html; charset=UTF-8";

  public static final String METHOD_POST = "POST";
  public static final String METHOD_GET = "GET";

  /**
   * Outcome of one attempt, handed to SimpleInvoke's callback: the connection class, the status
   * code and the body bytes.
   */
  static class SimpleHttpResult {
    public Class<? extends URLConnection> urlConnCls;
    public int code;
    public byte[] data; // 仅在 HttpCode < 300 时有数据
  }

  /**
   * Chained request settings in which negative counts and times select SimpleInvoke's defaults.
   * SimpleInvoke and the content-type helpers modify the caller's instance, and status keeps
   * accumulating, so one instance shared by concurrent requests mixes their byte counts and
   * content types.
   */
  public static class ReqOption {
    public static class Status {
      /**
       * Running total of bytes read for every response that uses this option. It is never reset
       * here, so retries add to it.
       */
      long lDownloadByte;
    }

    int iRetryCount = -1;
    int iParseMalformationTolerateCount = -1;
    long lTimeOutMs = -1;
    Map<String, String> headerMap = null;
    String contentType = null;
    /**
     * When true, each attempt gets a timestamp query parameter and a "Cache-Control: no-cache,
     * no-store" header.
     */
    boolean bDisableProxyCache = false;

    /**
     * Called on the request thread with the attempt index (1, 2, ...) before each retry.
     */
    Do.V1<Integer> retryWarningAction = null;
    ///
    Do.V1<Long> downloadByteReportAction = null;
    /**
     * No Change method sets this, so it stays -1 until SimpleInvoke replaces it with 500.
     */
    long lDownloadByteReortIntervalMs = -1;
    ///
    public Status status = new Status();

    /**
     * Setters return this so calls can be chained. A negative count selects the default.
     */
    public ReqOption ChangeRetryCount(int iRetryCount) {
      this.iRetryCount = iRetryCount;
      return this;
    }

    public ReqOption ChangeParseMalformationTolerateCount(int iParseMalformationTolerateCount) {
      this.iParseMalformationTolerateCount = iParseMalformationTolerateCount;
      return this;
    }

    /**
     * The same value serves as the connect timeout, the read timeout and the minimum spacing
     * between attempt starts. It is cast to int milliseconds.
     */
    public ReqOption ChangeTimeOutMs(long lTimeOutMs) {
      this.lTimeOutMs = lTimeOutMs;
      return this;
    }

    /**
     * Headers are applied after Content-Type and Cache-Control, and setRequestProperty replaces
     * earlier values, so an entry with the same name overrides them.
     */
    public ReqOption ChangeHeaderMap(Map<String, String> headerMap) {
      this.headerMap = headerMap;
      return this;
    }

    public ReqOption ChangeContentType(String contentType) {
      this.contentType = contentType;
      return this;
    }

    public ReqOption ChangeDisableProxyCache(boolean bDisableProxyCache) {
      this.bDisableProxyCache = bDisableProxyCache;
      return this;
    }

    public ReqOption ChangeRetryWarningAction(Do.V1<Integer> retryWarningAction) {
      this.retryWarningAction = retryWarningAction;
      return this;
    }

    public ReqOption ChangeDownloadByteReportAction(Do.V1<Long> downloadByteReportAction) {
      this.downloadByteReportAction = downloadByteReportAction;
      return this;
    }
  }

  /**
   * Returns the worker thread, already started, so callers can join it, but results arrive only
   * through ackAction. The loop ends when ackAction returns normally, when the URL is malformed,
   * when the parse tolerance is reached or when the attempts run out.
   */
  public static Thread SimpleInvoke(final String strMethod,
                                    final String strUrl,
                                    final byte[] outdata,
                                    final Do.V1<SimpleHttpResult> ackAction,
                                    ReqOption reqOption) {
    // A null option is replaced by a fresh one, so the defaults apply and the download status is
    // not visible to the caller.
    if (null == reqOption) {
      reqOption = new ReqOption();
    }

    // With the defaults a request is tried up to 60 times, each attempt starting at least 5000 ms
    // after the previous one began, about five minutes in all. An iRetryCount of 0 runs no attempt
    // and calls ackAction with null.
    final int iRetryCountFinal = reqOption.iRetryCount < 0 ? DEFAULT_RETRY_COUNT : reqOption.iRetryCount;
    ///
    final int iParseMalformationTolerateCountFinal = reqOption.iParseMalformationTolerateCount < 0 ? DEFAULT_PARSE_MALFORMATION_TOLERATE_COUNT : reqOption.iParseMalformationTolerateCount;
    final long lTimeOutMsFinal = reqOption.lTimeOutMs < 0 ? DEFAULT_TIME_OUT_MS : reqOption.lTimeOutMs;

    // Unlike the other defaults, which stay in local finals, this one is written back into the
    // caller's ReqOption.
    if (reqOption.lDownloadByteReortIntervalMs < 0) {
      reqOption.lDownloadByteReortIntervalMs = DEFAULT_DOWNLOAD_BYTE_REORT_INTERVAL_MS;
    }

    final ReqOption reqOptionFinal = reqOption;

    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        int iParseMalformationCount = 0;

        // Starting at 0 makes the first attempt's wait negative, so it runs at once.
        long lTimeOutPoint = 0;
        for (int iRetry = 0; iRetry < iRetryCountFinal; ++iRetry) {
          // 两次请求之间至少间隔一个超时时长
          long lTillNext = lTimeOutPoint + lTimeOutMsFinal - System.currentTimeMillis();
          if (lTillNext > 0) {
            try {
              // Worked example with the 5000 ms default: an attempt that starts at T and fails
              // after 1200 ms makes the next one wait 3800 ms and start at T+5000.
              Thread.sleep(lTillNext);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
          // Recorded after the sleep, so spacing is measured between attempt starts, not from the
          // end of a failure.
          lTimeOutPoint = System.currentTimeMillis();
          ///
          if (iRetry > 0) {
            Log.w(TAG, "iRetry: " + iRetry + ", @ " + strUrl);
            if (null != reqOptionFinal.retryWarningAction) {
              reqOptionFinal.retryWarningAction.Do(iRetry);
            }
          }
          SimpleHttpResult simpleHttpResult = null;
          try {
            // Blocks this worker thread for up to the timeout on connect and on each read.
            simpleHttpResult = SyncSimpleInvokeRaw(strMethod, strUrl, outdata, lTimeOutMsFinal, reqOptionFinal);
          } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
            // A malformed URL cannot succeed on retry, so the request ends at once.
            ackAction.Do(null);
            return;
          }
          // An I/O failure yields null and another attempt without calling ackAction. If no attempt
          // is left, ackAction gets null after the loop.
          if (null == simpleHttpResult) {
            continue;
          }

          // Every received status, including 4xx and 5xx, is handed over here. The Get and Post
          // wrappers turn codes of 300 or more into null.
          try {
            ///
            ackAction.Do(simpleHttpResult);
            return;
          } catch (ParseMalformationException e) {
            // The callback can reject a body by throwing ParseMalformationException, which starts
            // another attempt. Each rejected attempt also counts toward iRetryCount.
            Log.w(TAG, e.getMessage());

            ++iParseMalformationCount;
            if (iParseMalformationCount >= iParseMalformationTolerateCountFinal) {
              ackAction.Do(null);
              return;
            }
          }
        }
        // Reached when every attempt returned null or was rejected while still under the
        // tolerance.
        ackAction.Do(null);
      }
    });

    thread.start();

    return thread;
  }

  /**
   * Performs one blocking request and returns null on any IOException, including connect or read
   * timeouts and a truncated body, so that the caller retries.
   */
  private static SimpleHttpResult SyncSimpleInvokeRaw(String strMethod,
                                                       final String strUrl,
                                                       final byte[] outData,
                                                       final long lTimeOutMs,
                                                       final ReqOption reqOption
  )
      throws MalformedURLException {
    try {
      // The report clock starts at 0 for each attempt, so the first chunk read triggers a progress
      // report.
      Box.B1<Long> lastReportTimePoint = new Box.B1<>(0L);

      // The cache-busting stamp is taken on each attempt, so every retry requests a distinct URL.
      final String strTimeStampUrl = BakeUrl_ByDisableProxyCacheMode(reqOption.bDisableProxyCache, strUrl);
      URL aURL = new URL(strTimeStampUrl);
      HttpURLConnection httpConn = (HttpURLConnection) aURL.openConnection();

      // The read timeout applies to each blocking read, not to the whole body.
      httpConn.setConnectTimeout((int) lTimeOutMs);
      httpConn.setReadTimeout((int) lTimeOutMs);
      ///
      httpConn.setRequestMethod(strMethod);
      if (null != reqOption.contentType) {
        httpConn.setRequestProperty("Content-Type", reqOption.contentType);
      }
      if (reqOption.bDisableProxyCache) {
        httpConn.setRequestProperty("Cache-Control", "no-cache, no-store");
      }
      if (null != reqOption.headerMap) {
        for (Map.Entry<String, String> entry : reqOption.headerMap.entrySet()) {
          httpConn.setRequestProperty(entry.getKey(), entry.getValue());
        }
      }
      ///
      if ((null != outData) || METHOD_POST.equals(strMethod)) {
        // Content-Length is sent for any body and for every POST; a POST without a body sends 0.
        httpConn.setRequestProperty("Content-Length", Integer.toString(null != outData ? outData.length : 0));
      }
      // Output is enabled only when there is a body, matching the write below.
      httpConn.setDoOutput(null != outData);
      httpConn.setDoInput(true);
      ///
      httpConn.connect();

      // The body is written in full after connect and before the response code is read.
      if (null != outData) {
        OutputStream requestStream = httpConn.getOutputStream();
        requestStream.write(outData);
        requestStream.close();
      }

      SimpleHttpResult simpleHttpResult = new SimpleHttpResult();
      simpleHttpResult.urlConnCls = httpConn.getClass();
      // getResponseCode blocks until the status line arrives. A timeout there throws IOException,
      // which becomes a null result.
      simpleHttpResult.code = httpConn.getResponseCode();
      // Codes of 300 or more return without reading the input stream, leaving data null.
      if (simpleHttpResult.code >= 300) {
        return simpleHttpResult;
      }

      InputStream responseStream = httpConn.getInputStream();
      ///
      try {
        // getContentLength returns -1 when the server sends no length, for example with chunked
        // transfer.
        int iLen = httpConn.getContentLength();

        byte[] dataArr = null;
        if (iLen < 0) // 长度未知: 读到流结束
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          byte[] buff = new byte[BUFF_SIZE];
          ///
          while (true) {
            int iReadLen = responseStream.read(buff, 0, BUFF_SIZE);
            if (iReadLen < 0) {
              break;
            }
            baos.write(buff, 0, iReadLen);

            TryReportDownloadByte(iReadLen, lastReportTimePoint, reqOption);
          }
          baos.close();
          dataArr = baos.toByteArray();
        } else {
          // With a known length, the body is read straight into an array of exactly that size. A
          // stream that ends early throws IOException, so a truncated body yields null and a
          // retry.
          dataArr = new byte[iLen];

          int iReadCount = 0;
          while (iReadCount < iLen) {
            // read may return fewer bytes than asked, so the offset advances by each read's count
            // until iLen bytes are in.
            int iReadLen = responseStream.read(dataArr, iReadCount, iLen - iReadCount);
            if (iReadLen < 0) {
              throw new IOException();
            }
            iReadCount += iReadLen;

            TryReportDownloadByte(iReadLen, lastReportTimePoint, reqOption);
          }
        }

        simpleHttpResult.data = dataArr;
      } finally {
        // Closed on every path, including the throw for a truncated body.
        responseStream.close();
      }

      return simpleHttpResult;
    } catch (MalformedURLException ex) {
      throw ex;
    } catch (IOException ex) {
      Log.w(TAG, ex.getClass().getSimpleName() + ": " + ex.getMessage());

      return null;
    }
  }

  private static String BakeUrl_ByDisableProxyCacheMode(final boolean bDisableProxyCache, String strUrl) {
    if (!bDisableProxyCache) {
      return strUrl;
    }

    boolean bIn = strUrl.contains("?");
    String strSeqSubfix = (bIn ? "&" : "?") + "disable-proxy-cache-mode=" + DateHelper.getCurUtcMs();
    if (strUrl.contains("#")) // 参数须插在片段标识 # 之前
    {
      strUrl = strUrl.replace("#", strSeqSubfix + "#");
    } else {
      strUrl = strUrl + strSeqSubfix;
    }

    return strUrl;
  }

  /**
   * Every chunk is added to the running total even when no callback is set. A report fires only
   * when strictly more than the interval has passed since the last report in this attempt, so the
   * final total may go unreported.
   */
  private static void TryReportDownloadByte(int iReadLen, Box.B1<Long> lastReportTimePoint, final ReqOption reqOption) {
    reqOption.status.lDownloadByte += iReadLen;

    if (null == reqOption.downloadByteReportAction) {
      return;
    }

    long timePoint = DateHelper.getCurUtcMs();
    if ((timePoint - lastReportTimePoint.content) > reqOption.lDownloadByteReortIntervalMs) {
      reqOption.downloadByteReportAction.Do(reqOption.status.lDownloadByte);
      lastReportTimePoint.content = timePoint;
    }
  }

  /**
   * Joins the entries as key=value pairs separated by '&', in map iteration order. URLEncoder
   * encodes both the key and the value and turns spaces into '+'. Example: {"q": "a b", "n": "1"}
   * in that order gives "q=a+b&n=1".
   */
  public static String MakeUrlParamString_WithUrlEncode(Map<String, String> paramMap) {
    StringBuilder strBuilder = new StringBuilder();
    ///
    for (Map.Entry<String, String> entry : paramMap.entrySet()) {
      // A separator goes before every pair except the first, judged by whether the builder is
      // still empty.
      if (0 != strBuilder.length()) {
        strBuilder.append('&');
      }

      String strKey = entry.getKey();
      String strVal = entry.getValue();
      {
        try {
          strKey = URLEncoder.encode(strKey, StandardCharsets.UTF_8.name());
          strVal = URLEncoder.encode(strVal, StandardCharsets.UTF_8.name());

          strBuilder.append(strKey);
          strBuilder.append('=');
          strBuilder.append(strVal);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
    }

    return strBuilder.toString();
  }

  //

  public static Thread Get_Utf8(String strUrl, final Do.V1<String> ackAction) {
    return Get_Utf8(strUrl, ackAction, null);
  }

  /**
   * Decodes the body as UTF-8 on the request thread. A null from any failure is passed on as null.
   */
  public static Thread Get_Utf8(String strUrl, final Do.V1<String> ackAction, ReqOption reqOption) {
    return Get(strUrl, new Do.V1<byte[]>() {
      @Override
      public void Do(byte[] data) {
        if (null != data) {
          String strData = new String(data, StandardCharsets.UTF_8);
          ackAction.Do(strData);
        } else {
          ackAction.Do(null);
        }
      }
    }, reqOption);
  }

  public static Thread Get(String strUrl, final Do.V1<byte[]> ackAction) {
    return Get(strUrl, ackAction, null);
  }

  /**
   * Maps statuses of 300 or more to null, so callers cannot tell an HTTP error from a network
   * failure.
   */
  public static Thread Get(String strUrl, final Do.V1<byte[]> ackAction, ReqOption reqOption) {
    return SimpleInvoke(METHOD_GET,
        strUrl,
        null,
        new Do.V1<SimpleHttpResult>() {
          @Override
          public void Do(SimpleHttpResult simpleHttpResult) {
            if (null == simpleHttpResult) {
              ackAction.Do(null);
            } else if (simpleHttpResult.code >= 300)
            {
              ackAction.Do(null);
            } else {
              ackAction.Do(simpleHttpResult.data);
            }
          }
        },
        reqOption);
  }

  /**
   * Sends postBuffer as the body, with the same null mapping as Get.
   */
  public static Thread Post(final String strUrl,
                            final byte[] postBuffer,
                            final Do.V1<byte[]> ackAction,
                            ReqOption reqOption) {
    return SimpleInvoke(METHOD_POST,
        strUrl,
        postBuffer,
        new Do.V1<SimpleHttpResult>() {
          @Override
          public void Do(SimpleHttpResult simpleHttpResult) {
            if (null == simpleHttpResult) {
              ackAction.Do(null);
            } else if (simpleHttpResult.code >= 300)
            {
              ackAction.Do(null);
            } else {
              ackAction.Do(simpleHttpResult.data);
            }
          }
        },
        reqOption);
  }

  public static Thread Post(final String strUrl,
                            final byte[] postBuffer,
                            final Do.V1<byte[]> ackAction) {
    return Post(strUrl, postBuffer, ackAction, null);
  }

  //

  private static Thread Post_Binary_WithContentType(final String strUrl,
                                                    final byte[] postBuffer,
                                                    final Do.V1<byte[]> ackAction,
                                                    ReqOption reqOption,
                                                    String strContentType) {
    // Sets Content-Type on the caller's ReqOption itself, replacing any value already there.
    if (null == reqOption) {
      reqOption = new ReqOption();
    }
    reqOption.ChangeContentType(strContentType);

    return Post(strUrl, postBuffer, ackAction, reqOption);
  }

  //

  public static Thread Post_Binary(final String strUrl,
                                   final String strBody,
                                   final Do.V1<String> ackAction) {
    return Post_Binary(strUrl, strBody, ackAction, null);
  }

  /**
   * Sends the string's UTF-8 bytes labelled application/octet-stream and decodes the reply as
   * UTF-8.
   */
  public static Thread Post_Binary(final String strUrl,
                                   final String strBody,
                                   final Do.V1<String> ackAction,
                                   ReqOption reqOption) {
    return Post_Utf8_WithContentType(strUrl, strBody, ackAction, reqOption, Content_Type_Binary);
  }

  public static Thread Post_Utf8(final String strUrl,
                                 final String sBody,
                                 final Do.V1<String> ackAction,
                                 ReqOption reqOption) {
    // Encoding happens on the calling thread before any network work, so a null sBody throws
    // NullPointerException here.
    byte[] bytes = sBody.getBytes(StandardCharsets.UTF_8);
    ///
    return Post(strUrl, bytes, new Do.V1<byte[]>() {
      @Override
      public void Do(byte[] result) {
        if (null != result) {
          String strResult = new String(result, StandardCharsets.UTF_8);
          ackAction.Do(strResult);
        } else {
          ackAction.Do(null);
        }
      }
    }, reqOption);
  }

  /**
   * Applies the same content-type override as the binary variant, then calls Post_Utf8. The
   * plain-text, JSON, form and string-binary posts all go through it.
   */
  private static Thread Post_Utf8_WithContentType(final String strUrl,
                                                  final String body,
                                                  final Do.V1<String> ackAction,
                                                  ReqOption reqOption,
                                                  String strContentType) {
    if (null == reqOption) {
      reqOption = new ReqOption();
    }
    reqOption.ChangeContentType(strContentType);

    return Post_Utf8(strUrl, body, ackAction, reqOption);
  }

  //

  public static Thread Post_PlainText(final String strUrl,
                                      final String strBody,
                                      final Do.V1<String> ackAction) {
    return Post_PlainText(strUrl, strBody, ackAction, null);
  }

  public static Thread Post_PlainText(final String strUrl,
                                      final String strBody,
                                      final Do.V1<String> ackAction,
                                      ReqOption reqOption) {
    return Post_Utf8_WithContentType(strUrl, strBody, ackAction, reqOption, Content_Type_PlainText);
  }

  //

  public static Thread Post_Json(final String strUrl,
                                 final Object oBody,
                                 final Do.V1<String> ackAction) {
    return Post_Json(strUrl, oBody, ackAction, null);
  }

  public static Thread Post_Json(final String strUrl,
                                 final Object oBody,
                                 final Do.V1<String> ackAction,
                                 ReqOption reqOption) {
    // Gson serializes oBody with default settings; a null oBody becomes the text "null".
    Gson gson = new Gson();
    String strJson = gson.toJson(oBody);
    ///
    return Post_Utf8_WithContentType(strUrl, strJson, ackAction, reqOption, Content_Type_Json);
  }

  //

  public static Thread Post_Form(final String strUrl,
                                 final Map<String, String> strMap,
                                 final Do.V1<String> ackAction) {
    return Post_Form(strUrl, strMap, ackAction, null);
  }

  public static Thread Post_Form(final String strUrl,
                                 final Map<String, String> strMap,
                                 final Do.V1<String> ackAction,
                                 ReqOption reqOption) {
    // The URL-encoded form body is sent as UTF-8 text.
    String strBody = MakeUrlParamString_WithUrlEncode(strMap);
    ///
    return Post_Utf8_WithContentType(strUrl, strBody, ackAction, reqOption, Content_Type_Form);
  }

}

package jp.fentevia.curel;

/**
 * サンプル請求 WEB 表示画面。GetSampleDialog から "values" の "url" で起動される。
 */
public class GetSampleWebActivity extends BirthdayPushWebActivity {
}

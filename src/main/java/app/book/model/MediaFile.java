package app.book.model;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import app.aluminum.util.MathHelper;

// 미디어 파일 정보 클래스
// =================================================================================================
@SuppressWarnings("serial")
public class MediaFile implements Serializable {

    // Variables
    // ======================================================================================
    public String filePath;                 // 전체 경로 + 파일명
    public String fileName;                 // 파일명
    public String folderName;               // 폴더명
    public int widthPx = 0;                 // 가로 픽셀 해상도
    public int heightPx = 0;                // 세로 픽셀 해상도
    public int colorDepth = 1;              // 색상 비트 수
    public String cameraMake;               // 제조사명
    public int quality = 1;                 // 이미지 해상도
    public int density = 1;                 // 픽셀 밀도
    public int sampleRate = 1;              // 다운 샘플링 비율
    public float minScale = 3.5f;           // 최소 확대 배율
    public float maxScale = 5.0f;           // 최대 확대 배율
    public int rotation = 0;                // 회전 각도

    // 정렬, 분리 등에 쓰이는 속성
    // ======================================================================================
    public int zoomLevel = 1;               // 저, 중, 고해상도 값
    public int orientation = 0;             // 가로, 세로 및 회전 방향 값
    public long modifiedTime = 0;           // 수정 날짜 및 시간 ( 타임 스탬프 값 )
    public boolean selected = false;        // 선택 여부
    public boolean favorite = false;        // 즐겨찾기 여부
    public ArrayList<Tag> tags;             // 파일 연결 사용자 태그 목록

    // 자르기 관련
    // =============================================================================================
    public float cropLeft = -1.0f;
    public float cropTop = -1.0f;
    public float cropRight = -1.0f;
    public float cropBottom = -1.0f;


    // Extended variables
    // ======================================================================================
    public long lastUsed = 0;

    // Photo prints (the print photo selection)
    // ======================================================================================
    public long id = 0;                     // 사진 ID (갤러리 ID 또는 SNS 사진 번호)
    public long fileSize = 0;               // 파일 크기
    public String imageInfo = "";           // 촬영일 ("YYYY.MM.DD ", 없으면 "")
    public int printWidth = 0;              // 인화 크기 (픽셀)
    public int printHeight = 0;

    /** The photo's information shown with it: its shot date, as getShotDate gives it. */
    public String loadImageInfo() {
        return getShotDate();
    }


    // Constructors
    // =================================================================================================
    public MediaFile( ) {
        // After this constructor tags is never null.
        this.selected = false;
        this.tags = new ArrayList<Tag>( );
        this.favorite = false;
    }


    // Member functions
    // ======================================================================================
    // 파일 확장자 구하기
    public String getExtension(){
        // The dot is searched after the last '/', and index > 0 excludes a leading dot. "a/b.jpg"
        // gives "jpg", and a path with no dot gives "".
        int index = this.filePath.lastIndexOf( '.' );
        String ext = "";
        if (index > 0 && index > this.filePath.lastIndexOf( '/' )) {
            ext = this.filePath.substring( index + 1 );
        }
        return ext;
    }

    // 미디어 이미지인 경우 촬영일 구하기
    public String getShotDate(){

        // Returns "" when the file cannot be read or has no original-date tag. Otherwise
        // "YYYY:MM:DD hh:mm:ss" becomes "YYYY.MM.DD ", with a trailing space that lets callers
        // append text directly.
        String customDate;

        ExifInterface exif = null;

        try {
            exif = new ExifInterface( filePath );
        } catch (IOException e) {
            e.printStackTrace();
        }


        if (exif != null) {
            customDate = exif.getAttribute( ExifInterface.TAG_DATETIME_ORIGINAL );
        } else {
            customDate = "";
        }

        if (customDate == null || customDate == "") {
            if (customDate == null) {
                customDate = "";
            }
        }

        // keep the date part ( first 10 characters )
        if (customDate.length() > 10)
            customDate = customDate.substring(0, 10);

        // replace ':' with '.'
        customDate = customDate.replace(":", ".");

        // append end of string if not empty.
        if (customDate.length() > 0)
            customDate = MathHelper.concat(customDate, " ");

        return customDate;
    }
}

package elleTor.android.AHA;

 /**
  * Holds one labelled pair of download and upload totals and formats them, or any size, in binary
  * units.
  */
 public class DailyDataUsage {
        private String _label;
        private Long _dl;
        private Long _ul;

        public DailyDataUsage(String label, Long dl, Long ul){
            _label=label;
            _dl=dl;
            _ul=ul;
        }

        public String getLabel(){
            return _label;
        }

        public Long getDownload(){
            return _dl;
        }
        public Long getUpload(){
            return _ul;
        }
        public Long getTotal(){
            return _ul+_dl;
        }
        public String getFormatedTotal(){
            return formatSize(_ul + _dl);
        }

        public String getFormatedUpload(){
            return formatSize(_ul);
        }
        public String getFormatedDownload(){
            return formatSize(_dl);
        }

     private static final String[] dataSuffix= new String[]{"B","KB","MB", "GB","TB"};
     /**
      * Divides by 1024 until the value is under 1024 or has reached TB, then prints one decimal in
      * the default locale: 1536 gives 1.5 KB, 1048576 gives 1.0 MB, and larger values stay in TB.
      */
     public static String formatSize(Long l){
         int n=0;
         double s=l;
         while(s>=1024 && n<dataSuffix.length-1){
             s/=1024;
             n++;
         }
         return String.format("%.1f",s) +" " + dataSuffix[n];
     }
    }

package io.avocado.android.photoview.library;

public final class R {
    
    public static final class string {
        
        public final static int app_name = 2131558437;
    }
    
    public final static class drawable {
        
        public final static int ic_launcher = 2130837729;
    }
}

/** The app is created on first use, after the stand-ins of stubs/ have started. */
@LazyApplication(LazyApplication.LazyLoad.ON)
package app.ixvolor;

import org.robolectric.annotation.experimental.LazyApplication;

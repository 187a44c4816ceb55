package android.os;

parcelable UserHandle;

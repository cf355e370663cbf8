package android.bluetooth; parcelable BluetoothDevice;

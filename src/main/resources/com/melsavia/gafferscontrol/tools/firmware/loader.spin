' Header of a V1 library's Spin source: SpinWriterV1Device writes it ahead of the library's DAT
' block (MBR index, library label, fixture and lookup table blocks, END_OF_MBR).
CON
  ' Address the library's index words point from: the upper 32 KB of the controller's EEPROM, so a
  ' library of up to 32000 bytes (DeviceVersion.V1) keeps every word pointer below $1_0000.
  MBR_base = $8000

' A Spin 1 program needs a PUB method; the library is data only.
PUB start

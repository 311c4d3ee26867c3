[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:8480/media/icy/wallaby
Title1=Wallaby live
Length1=-1
Version=2

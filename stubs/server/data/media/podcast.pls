[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:8480/media/files/audio.mp3
Title1=Wallaby podcast
Length1=-1
Version=2
